/*
 * Tests the data-server path end to end and the client's handling of bad replies. The first test
 * serves a folder through IptvDataServer and checks the rows, EPG titles and stored logos. It then
 * restarts without the server to show that the cached copies still fill the rows. The second test
 * points IptvDataClient at a fake socket server whose reply is swapped between calls. It checks
 * that each reply leaves or removes cache files as asserted, and that a logo path leading out of
 * the folder is dropped.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valsano.perfectplayer.model.Channel;
import com.valsano.perfectplayer.model.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.IptvDataServer;

@RunWith(RobolectricTestRunner.class)
public class DataServerTest {
    /**
     * One entry per channel: the row text, then the channel's logo in brackets, each entry closed
     * by |. A channel without a logo shows [null].
     */
    private static String rows(AppSettings view) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < view.channels.size(); i++) {
            b.append(view.rowText(i)).append(" [").append(view.channels.get(i).logo).append("]|");
        }
        return b.toString();
    }

    @Test
    public void serverPlaylistEpgAndLogosShowAndTheCacheServesWhenItIsGone() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
        new File(folder, "logos").mkdirs();
        // Three entries; only the first has a tvg-id. The none.png that the third names is never
        // written, so the server has no such logo.
        Files.write(new File(folder, "playlist.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1 tvg-id=\"one\" tvg-logo=\"one.png\",First\nhttp://s/1\n"
                + "#EXTINF:-1 tvg-logo=\"two.png\",Second\nhttp://s/2\n#EXTINF:-1 tvg-logo=\"none.png\",Third\nhttp://s/3\n").getBytes());
        Files.write(new File(folder, "epg.xml").toPath(), EpgTest.xmltv("one", "First One", "Breakfast", "two", "Second", "Cartoons").getBytes());
        Files.write(new File(folder, "logos/one.png").toPath(), new byte[]{1});
        Files.write(new File(folder, "logos/two.png").toPath(), new byte[]{2, 2});
        IptvDataServer server = new IptvDataServer(folder, 10008);
        new Thread(server::serve).start();
        AppHarness.prefs().edit().putString("pref_key_iptv_data_server", "127.0.0.1").commit();

        AppHarness app = new AppHarness().start();
        // The third logo is null because the server has no none.png. The titles come from the EPG
        // file, and the second channel, which has no tvg-id, matches by name.
        String expected = "1. First  Breakfast [one.png]|2. Second  Cartoons [two.png]|3. Third [null]|";
        assertTrue(AppHarness.pump(() -> rows(app.activity.view).equals(expected), 30000));
        File logos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logos");
        // The two-byte two.png was copied into the app's own logos folder.
        assertEquals(2, new File(logos, "two.png").length());
        app.activity.thread.reload(true, false, false, false);
        // Waits for the download message carrying the count of the three playlist entries.
        assertTrue(AppHarness.pump(() -> app.activity.view.message != null && app.activity.view.message.contains("Playlist downloaded (3)"), 30000));
        app.stop();
        server.close();

        // A second run with the server closed: the same rows must come from what the first run
        // cached.
        AppHarness again = new AppHarness().start();
        assertTrue(again.idle(30000));
        assertEquals(expected, rows(again.activity.view));
        again.stop();
    }

    /**
     * A server on the data server's port that answers every connection with the current reply.
     */
    private static ServerSocket answer(AtomicReference<byte[]> reply) throws Exception {
        // Backlog 50, bound only to loopback.
        ServerSocket socket = new ServerSocket(10008, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!socket.isClosed()) {
                // Each connection reads once, up to 256 bytes of request, then writes the reply
                // current at that moment and closes. After close(), accept throws, the catch
                // swallows it, and the loop sees the closed socket and ends.
                try (Socket client = socket.accept(); InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
                    in.read(new byte[256]);
                    out.write(reply.get());
                } catch (Exception ignored) {
                }
            }
        }).start();
        return socket;
    }

    @Test
    public void clientRejectsShortHeadersEmptyRepliesAndLogosOutsideTheFolder() throws Exception {
        AppHarness app = new AppHarness().start();
        assertTrue(app.idle(20000));
        AppHarness.prefs().edit().putString("pref_key_iptv_data_server", "127.0.0.1").commit();
        IptvDataClient client = new IptvDataClient(null);
        File epg = app.activity.getFileStreamPath("epg0");
        Files.write(epg.toPath(), new byte[]{9});
        File playlist = app.activity.getFileStreamPath("playlist0");
        Files.write(playlist.toPath(), "#EXTM3U\nold\n".getBytes());

        AtomicReference<byte[]> reply = new AtomicReference<>(new byte[]{5, 0});
        ServerSocket server = answer(reply);
        // With a two-byte reply, nothing is reported as fetched or downloaded and both cache files
        // keep their content.
        client.fetchAll(true, "playlist0", "epg0");
        assertFalse(client.getPlaylistsDownloaded() || client.getPlaylistFetched() || client.getEpgFetched());
        assertEquals(1, epg.length());
        assertEquals("#EXTM3U\nold\n", new String(Files.readAllBytes(playlist.toPath())));

        reply.set(new byte[]{10, 0, 0, 0});
        // With this four-byte reply the EPG is not fetched, and its cache file is removed, whereas
        // the first reply left it in place.
        client.fetchAll(true, "playlist0", "epg0");
        assertFalse(client.getEpgFetched());
        assertFalse(epg.exists());

        Playlist cached = new Playlist();
        cached.cacheName = "playlist0";
        // isCached follows the cache file: playlist0 was written above, and playlist9 never was.
        assertTrue(client.isCached(cached));
        cached.cacheName = "playlist9";
        assertFalse(client.isCached(cached));

        reply.set(new byte[]{7, 7});
        Channel outside = new Channel();
        outside.logo = "../../escape.png";
        Channel inside = new Channel();
        inside.logo = "fine.png";
        // One logo climbs out of the folder with ../ and the other stays inside; at this point the
        // reply is two bytes.
        client.fetchMissingLogos(new ArrayList<>(Arrays.asList(outside, inside)));
        reply.set("#PLAYLISTS_DOWNLOAD_OK\n".getBytes());
        // The EPG name is empty; with this reply text, getPlaylistsDownloaded becomes true.
        client.fetchAll(true, "playlist0", "");
        assertTrue(client.getPlaylistsDownloaded());
        server.close();
        // The escaping logo was cleared and no file was written beside the app's files; the plain
        // name is kept.
        assertNull(outside.logo);
        assertEquals("fine.png", inside.logo);
        assertFalse(new File(app.activity.getFilesDir(), "escape.png").exists());
        app.stop();
    }
}
