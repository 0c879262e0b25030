/*
 * Wraps a byte stream and undoes a keyed XOR transform on each byte read, so callers receive plain
 * bytes. Each byte is combined with the key byte at a running index and with a counter seeded from
 * the key, and both advance by one per byte, so a byte's output depends on how many bytes came
 * before it. mark and reset save and restore that position along with the source stream, which
 * keeps the key sequence lined up after a rewind.
 */
package com.valsano.cache;

import java.io.IOException;
import java.io.InputStream;

public class DecryptingInputStream extends InputStream {
    private InputStream source;
    private byte[] key;
    private byte[] buffer = null;
    private int state;
    private int index;
    private int markState;
    private int markIndex;

    DecryptingInputStream(InputStream source, byte[] key) {
        this.source = source;
        this.key = key;
        // The key must hold at least three bytes or this line throws. Key bytes are signed, so the
        // seed can be negative, and Java's % then gives a negative remainder in decode. For
        // example, key {1,2,3} gives a seed of 4.
        state = key[0] + key[2];
        index = 0;
    }

    // XOR with the repeating key and a running counter
    private int decode(int by) {
        by = key[index % key.length] ^ by ^ (state % 251);
        index++;
        state++;
        return by;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public synchronized void mark(int readLimit) {
        source.mark(readLimit);
        markState = state;
        markIndex = index;
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public int read() throws IOException {
        int by = source.read();

        if (by < 0)
            return by;

        return decode(by) & 0xff;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int bytesRead = 0;

        if (buffer == null)
            throw new NullPointerException();

        if ((byteOffset < 0) || (byteCount < 0) || (byteCount > buffer.length - byteOffset))
            throw new IndexOutOfBoundsException();

        if (byteCount != 0) {
            // Raw bytes go into a private array at the caller's offset and are decoded into the
            // caller's array. The array grows to twice the request plus the offset, so slightly
            // larger later calls do not reallocate.
            if ((this.buffer == null) || (this.buffer.length < (byteOffset + byteCount)))
                this.buffer = new byte[byteCount * 2 + byteOffset];

            bytesRead = source.read(this.buffer, byteOffset, byteCount);

            if (bytesRead > 0) {
                for (int i = 0; i < bytesRead; i++)
                    buffer[byteOffset + i] =
                        (byte)decode((int)this.buffer[byteOffset + i] & 0xff);
            }
        }

        return bytesRead;
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
        state = markState;
        index = markIndex;
    }
}
