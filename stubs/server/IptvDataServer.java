/*
 * Stand-in for the IPTV data server, which can't be had here. It serves one folder on TCP (port
 * from the second argument, 10008 by default) the way the app's IptvDataClient asks:
 *   #DOWNLOAD_PLAYLISTS      -> #PLAYLISTS_DOWNLOAD_OK when FOLDER/playlist.m3u can be read,
 *                               else #PLAYLISTS_DOWNLOAD_ERROR
 *   #FETCH_PLAYLIST          -> the playlist's line count, then its lines
 *   #FETCH_EPG               -> the size of FOLDER/epg.xml (or epg.xml.gz) as a 32-bit
 *                               little-endian number, then its bytes
 *   #FETCH_LOGO + name line  -> the bytes of FOLDER/logos/name, nothing when there is none
 * Run: java stubs/server/IptvDataServer.java FOLDER [PORT]
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class IptvDataServer {
    private final File folder;
    private final ServerSocket socket;

    public IptvDataServer(File folder, int port) throws IOException {
        this.folder = folder;
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        IptvDataServer server = new IptvDataServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 10008);
        System.out.println("IPTV data server stand-in serving " + args[0] + " on 127.0.0.1:" + server.socket.getLocalPort());
        server.serve();
    }

    /**
     * Answers one connection after another until close().
     */
    public void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("request failed: " + e.getMessage());
                }
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = client.getOutputStream();
        String command = in.readLine();
        File playlist = new File(folder, "playlist.m3u");
        System.out.println("request: " + command);
        if ("#DOWNLOAD_PLAYLISTS".equals(command)) {
            out.write(((playlist.canRead() ? "#PLAYLISTS_DOWNLOAD_OK" : "#PLAYLISTS_DOWNLOAD_ERROR") + "\n").getBytes(StandardCharsets.UTF_8));
        } else if ("#FETCH_PLAYLIST".equals(command)) {
            List<String> lines = playlist.canRead() ? Files.readAllLines(playlist.toPath(), StandardCharsets.UTF_8) : List.of();
            StringBuilder reply = new StringBuilder().append(lines.size()).append('\n');
            for (String line : lines) {
                reply.append(line).append('\n');
            }
            out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("#FETCH_EPG".equals(command)) {
            File epg = new File(folder, "epg.xml");
            if (!epg.isFile()) {
                epg = new File(folder, "epg.xml.gz");
            }
            byte[] data = epg.isFile() ? Files.readAllBytes(epg.toPath()) : new byte[0];
            out.write(new byte[]{(byte) data.length, (byte) (data.length >> 8), (byte) (data.length >> 16), (byte) (data.length >> 24)});
            out.write(data);
        } else if ("#FETCH_LOGO".equals(command)) {
            String name = in.readLine();
            File logos = new File(folder, "logos");
            File logo = name == null ? null : new File(logos, name);
            if (logo != null && logo.isFile() && logo.getCanonicalPath().startsWith(logos.getCanonicalPath() + File.separator)) {
                out.write(Files.readAllBytes(logo.toPath()));
            }
        }
        out.flush();
    }
}
