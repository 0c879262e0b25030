/*
 * Stand-in for the phone app that drives the player's remote-control server. It finds the server
 * by a discovery request to UDP 18888, connects to TCP 18889 through the protocol's cipher (key =
 * the server's UUID), sends the requests named on the command line in one message and prints the
 * decrypted replies.
 * Requests: playlist[:CHECKSUM] favorites[:CHECKSUM] epg:ITEM[:DEPTH[:TIME_MS]] icon:ITEM:ICON_ID
 *           play:ITEM:CHECKSUM[:START_MS:STOP_MS] button:KEY_NAME
 * Run (after mvn compile): java -cp target/classes stubs/remote/RemoteClient.java playlist favorites
 * The server's host is 127.0.0.1 unless -Dhost=... is given.
 */
package stubs.remote;

import com.valsano.cache.CipherStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteClient {

    public static void main(String[] args) throws IOException {
        String host = System.getProperty("host", "127.0.0.1");
        String uuid = discover(host);
        System.out.println("server UUID: " + uuid);
        System.out.println(exchange(host, uuid, requests(args), 2000));
    }

    /**
     * The UUID from the server's discovery reply.
     */
    public static String discover(String host) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            byte[] request = "DISCOVER_PPSERVER_REQUEST".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), 18888));
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            socket.receive(reply);
            String text = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("UUID=\"([^\"]+)\"").matcher(text);
            if (!m.find()) {
                throw new IOException("no UUID in " + text);
            }
            return m.group(1);
        }
    }

    /**
     * The requests as one message: {"ppr_playlist_req":{"checksum":0},...}.
     */
    public static String requests(String... args) {
        StringBuilder b = new StringBuilder("{");
        for (String arg : args) {
            String[] p = arg.split(":", -1);
            if (b.length() > 1) {
                b.append(',');
            }
            switch (p[0]) {
                case "playlist":
                case "favorites":
                    b.append("\"ppr_").append(p[0]).append("_req\":{\"checksum\":").append(p.length > 1 ? p[1] : "0").append('}');
                    break;
                case "epg":
                    b.append("\"ppr_epg_req\":{\"item_id\":").append(p[1]).append(",\"depth\":").append(p.length > 2 ? p[2] : "3")
                            .append(",\"time_now\":").append(p.length > 3 ? p[3] : "0").append('}');
                    break;
                case "icon":
                    b.append("\"ppr_icon_req\":{\"item_id\":").append(p[1]).append(",\"icon_id\":\"").append(p[2]).append("\"}");
                    break;
                case "play":
                    b.append("\"ppr_play_req\":{\"item_id\":").append(p[1]).append(",\"checksum\":").append(p[2])
                            .append(",\"start\":").append(p.length > 3 ? p[3] : "0").append(",\"stop\":").append(p.length > 4 ? p[4] : "0").append('}');
                    break;
                case "button":
                    b.append("\"ppr_btn_click_req\":{\"btn_code\":\"").append(p[1]).append("\"}");
                    break;
                default:
                    throw new IllegalArgumentException("unknown request " + arg);
            }
        }
        return b.append('}').toString();
    }

    /**
     * Sends the message and returns what came back until the server was quiet for quietMs.
     */
    public static String exchange(String host, String uuid, String message, int quietMs) throws IOException {
        try (Socket socket = new Socket(host, 18889)) {
            socket.setSoTimeout(quietMs);
            OutputStream out = CipherStreams.wrap(socket.getOutputStream(), uuid);
            out.write(message.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = CipherStreams.wrap(socket.getInputStream(), uuid);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                int n;
                while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                    reply.write(buffer, 0, n);
                }
            } catch (SocketTimeoutException quiet) {
                // the server keeps the connection open; quiet means all replies are in
            }
            return reply.toString(StandardCharsets.UTF_8);
        }
    }
}
