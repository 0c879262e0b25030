/*
 * Wraps streams in the remote-control cipher: reading decrypts through DecryptingInputStream,
 * while writing encodes byte by byte with a key position and counter kept per stream.
 */
package com.valsano.cache;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The remote-control protocol's stream cipher: each byte is XORed with the repeating key (the
 * server UUID's bytes) and a running counter, as DecryptingInputStream undoes it.
 */
public class CipherStreams {

    public static InputStream wrap(InputStream in, String key) {
        return new DecryptingInputStream(in, key.getBytes(StandardCharsets.UTF_8));
    }

    public static OutputStream wrap(OutputStream out, String key) {
        final byte[] k = key.getBytes(StandardCharsets.UTF_8);
        return new FilterOutputStream(out) {
            // The counter starts at the sum of the first and third key bytes, so the key needs at
            // least three bytes; with bytes 10 and 20 it starts at 30, and the first byte is XORed
            // with 10 and 30.
            private int state = k[0] + k[2];
            private int index = 0;

            @Override
            public void write(int b) throws IOException {
                out.write(encode(b));
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Encodes into a new array, so the caller's buffer stays unchanged, then writes it
                // in one call.
                byte[] data = new byte[len];
                for (int i = 0; i < len; i++) {
                    data[i] = (byte) encode(b[off + i]);
                }
                out.write(data);
            }

            private int encode(int b) {
                int e = k[index % k.length] ^ b ^ (state % 251);
                index++;
                state++;
                return e;
            }
        };
    }
}
