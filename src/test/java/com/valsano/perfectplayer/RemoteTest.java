/*
 * Drives the app's remote-control server with the stub RemoteClient: a UDP discovery on port 18888
 * yields a uuid, then each exchange sends request strings and returns a JSON body. The main test
 * checks playlist, favorites, EPG and icon replies, checksum handling, play and button requests,
 * catchup URLs, and that switching the preference off clears PprServer's instance and leaves port
 * 18889 refusing connections. A second test round-trips CipherStreams output and input with one
 * key, including mark and reset.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.view.KeyEvent;

import com.valsano.cache.CipherStreams;
import com.valsano.cache.PprServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import stubs.remote.RemoteClient;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * Set by RemoteClient.discover in the test and read by every send call, so discovery has to
     * run before the first send.
     */
    private static String uuid;

    /**
     * The exchange runs on its own thread while the test thread pumps via AppHarness.pump for up
     * to 20 s; the reply text gets a closing brace appended before parsing, and an empty reply
     * becomes "{}", an empty object.
     */
    private static JSONObject send(String... requests) throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> RemoteClient.exchange("127.0.0.1", uuid, RemoteClient.requests(requests), 1500));
        new Thread(task).start();
        assertTrue(AppHarness.pump(task::isDone, 20000));
        return new JSONObject((task.get().isEmpty() ? "{" : task.get()) + "}");
    }

    /**
     * True only for ConnectException; a successful connect or any other IOException returns false,
     * so the caller keeps polling.
     */
    private static boolean refused() {
        try (Socket socket = new Socket("127.0.0.1", 18889)) {
            return false;
        } catch (ConnectException e) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Space-joined "title" fields of the array, trimmed, for example "Alpha Gamma Beta".
     */
    private static String titles(JSONArray array) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            b.append(array.getJSONObject(i).getString("title")).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void clientListsPlaysButtonsEpgAndIconsUntilTheSwitchIsOff() throws Exception {
        // XMLTV times in UTC; t holds now-1 h, now+1 h, now+2 h and now+2.5 h, so the first
        // programme is on air now, the untitled one follows, then Next Show.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        String[] t = {f.format(new Date(now - 3600000)), f.format(new Date(now + 3600000)), f.format(new Date(now + 7200000)), f.format(new Date(now + 9000000))};
        LocalHttp http = new LocalHttp();
        // Raw icon bytes, compared after base64 decoding further down.
        http.files.put("/a.png", new byte[]{9, 8, 7});
        http.put("/guide.xml", "<tv><channel id=\"a\"><display-name>Alpha</display-name></channel>"
                + "<programme start=\"" + t[0] + "\" stop=\"" + t[1] + "\" channel=\"a\"><title>Now Show</title><category>News</category><desc>Live</desc></programme>"
                + "<programme start=\"" + t[1] + "\" stop=\"" + t[2] + "\" channel=\"a\"><title></title></programme>"
                + "<programme start=\"" + t[2] + "\" stop=\"" + t[3] + "\" channel=\"a\"><title>Next Show</title></programme></tv>");
        // The playlist header points url-tvg at the guide; Alpha carries the logo, shift catchup
        // and group News, Beta has an empty group and Gamma is in News.
        http.put("/list.m3u", "#EXTM3U url-tvg=\"" + http.url("/guide.xml") + "\"\n"
                + "#EXTINF:-1 group-title=\"News\" catchup=\"shift\" tvg-logo=\"" + http.url("/a.png") + "\",Alpha\nhttp://s/alpha\n"
                + "#EXTINF:-1 group-title=\"\",Beta\nhttp://s/beta\n#EXTINF:-1 group-title=\"News\",Gamma\nhttp://s/gamma\n");
        AppHarness.prefs().edit().putString("pref_key_playlist_1", http.url("/list.m3u") + ";m3u;L;0")
                .putBoolean("pref_key_enable_perfect_remote", true).commit();
        AppHarness app = new AppHarness().start();
        // The first row containing Now Show shows the guide was loaded and matched to Alpha before
        // any remote request is sent.
        assertTrue(AppHarness.pump(() -> app.activity.view.channels.size() == 3 && app.activity.view.rowText(0).contains("Now Show"), 30000));
        // A longer discovery datagram from another socket is sent first; the client's own
        // discovery right after it must still return a uuid.
        try (DatagramSocket other = new DatagramSocket()) {
            byte[] longer = "DISCOVER_PPSERVER_REQUEST_FROM_ANOTHER_CLIENT".getBytes();
            other.send(new DatagramPacket(longer, longer.length, InetAddress.getByName("127.0.0.1"), 18888));
        }
        uuid = RemoteClient.discover("127.0.0.1");

        // Two requests in one exchange give two response keys in one JSON object.
        JSONObject lists = send("playlist", "favorites");
        JSONObject playlist = lists.getJSONObject("ppr_playlist_resp");
        // Remote order groups the News channels first and puts Beta, with its empty group, last.
        assertEquals("Alpha Gamma Beta", titles(playlist.getJSONArray("playlist")));
        assertEquals("News", playlist.getJSONArray("playlist").getJSONObject(0).getString("grp_name"));
        // Alpha's icon_id is its channel name plus ".png".
        assertEquals("Alpha.png", playlist.getJSONArray("playlist").getJSONObject(0).getString("icon_id"));
        JSONObject favorites = lists.getJSONObject("ppr_favorites_resp");
        assertEquals("News", titles(favorites.getJSONArray("favorites")));
        int checksum = playlist.getInt("checksum");

        // Sending back the checksums just received means neither list is resent; the EPG for
        // channel 0 leaves out the untitled programme, giving "Now Show Next Show".
        JSONObject same = send("playlist:" + checksum, "favorites:" + favorites.getInt("checksum"), "epg:0:3", "icon:0:Alpha.png");
        assertFalse(same.has("ppr_playlist_resp") || same.has("ppr_favorites_resp"));
        JSONArray epg = same.getJSONObject("ppr_epg_resp").getJSONArray("epg");
        assertEquals("Now Show Next Show", titles(epg));
        assertEquals("Live", epg.getJSONObject(0).getString("descr"));
        assertArrayEquals(new byte[]{9, 8, 7}, Base64.getMimeDecoder().decode(same.getJSONObject("ppr_icon_resp").getString("icon_data")));

        // play:1 with the current checksum plays Gamma, index 1 in the remote order; after the
        // down button and play:2 with checksum 12345 the URI is still Gamma, selection ends at 2
        // and the reply carries the playlist again.
        JSONObject played = send("play:1:" + checksum, "button:down", "play:2:12345");
        assertEquals("http://s/gamma", shadowOf(app.activity.videoView).getVideoURIString());
        assertEquals(2, app.activity.view.selected);
        assertTrue(played.has("ppr_playlist_resp"));
        // Catchup on Alpha for the last 30 minutes: the start in ms divided by 1000 becomes the
        // utc parameter, and the time-dependent &lutc tail is cut before comparing.
        send("play:0:" + checksum + ":" + (now - 1800000) + ":" + now);
        assertEquals("http://s/alpha?utc=" + (now - 1800000) / 1000, shadowOf(app.activity.videoView).getVideoURIString().replaceAll("&lutc=.*", ""));

        app.activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        AppHarness.pump(() -> app.activity.getSettings().isAdded(), 5000);
        ((CheckBoxPreference) app.activity.getSettings().findPreference("pref_key_enable_perfect_remote")).setChecked(false);
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // The wait for a null instance may time out silently, so the next line asserts it.
        AppHarness.pump(() -> PprServer.getInstance() == null, 5000);
        assertNull(PprServer.getInstance());
        // a connection made while the closed server's last accept returns may still slip in
        assertTrue(AppHarness.pump(RemoteTest::refused, 5000));
        app.stop();
        http.stop();
    }

    @Test
    public void cipherStreamsRoundTrip() throws Exception {
        String key = "5f1c8a2e-0d4b-4a8e-9b7c-3e2f1a0b9c8d";
        // Bytes are i*7 truncated to a byte, so the pattern wraps around every few dozen values.
        byte[] plain = new byte[600];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        OutputStream out = CipherStreams.wrap(sink, key);
        // Half is written as an array and the rest byte by byte, so both write paths feed the same
        // cipher stream.
        out.write(plain, 0, 300);
        for (int i = 300; i < plain.length; i++) {
            out.write(plain[i]);
        }
        assertFalse(java.util.Arrays.equals(plain, sink.toByteArray()));
        InputStream in = CipherStreams.wrap(new ByteArrayInputStream(sink.toByteArray()), key);
        byte[] back = new byte[600];
        // One byte is read before mark, so reset must return to the middle of the stream; both
        // 599-byte reads refill back[1..599] and must equal the plain bytes.
        back[0] = (byte) in.read();
        in.mark(600);
        assertEquals(599, in.read(back, 1, 599));
        assertArrayEquals(plain, back);
        in.reset();
        assertEquals(599, in.read(back, 1, 599));
        assertArrayEquals(plain, back);
    }
}
