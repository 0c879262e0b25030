/*
 * Robolectric tests that start the whole app through AppHarness with playlists from a LocalHttp
 * server and from a file in the cache directory, then check what the list view shows, what the
 * channel table holds and which URI reaches the video view. The first test loads three playlists,
 * selects and plays a channel by key presses, then restarts the app and expects the same channels
 * without the HTTP server. The second test turns on groups-as-folders, opens and leaves a group by
 * keys, then turns the setting off through the settings screen.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;

import com.valsano.perfectplayer.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Joins each channel as name/group with a space between entries and trims the last space,
     * giving for example "News 1/News Sport 1/Sport".
     */
    private static String names(ArrayList<Channel> channels) {
        StringBuilder b = new StringBuilder();
        for (Channel c : channels) {
            b.append(c.name).append('/').append(c.groupTitle).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void httpAndFilePlaylistsShowGroupedAreSavedAndShowAgainAfterRestart() throws Exception {
        // The live list holds three grouped channels with Sport between the two News entries; the
        // vod list holds one ungrouped film.
        LocalHttp http = new LocalHttp()
                .put("/live.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"News\",News 1\nhttp://s/n1\n"
                        + "#EXTINF:-1 group-title=\"Sport\",Sport 1\nhttp://s/s1\n"
                        + "#EXTINF:-1 group-title=\"News\",News 2\nhttp://s/n2\n")
                .put("/vod.m3u", "#EXTM3U\n#EXTINF:-1,Film\nhttp://s/film\n");
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.m3u");
        Files.write(local.toPath(), "#EXTM3U\n#EXTINF:-1 group-title=\"Music\",Radio 1\nhttp://s/r1\n".getBytes());
        // Each value is path or URL;m3u;name;flag. Films is the only entry whose flag is 1, and
        // its channel is later missing from view.channels yet still appears as a row and in the
        // channel table.
        AppHarness.prefs().edit()
                .putString("pref_key_playlist_1", http.url("/live.m3u") + ";m3u;Live;0")
                .putString("pref_key_playlist_2", http.url("/vod.m3u") + ";m3u;Films;1")
                .putString("pref_key_playlist_3", local.getPath() + ";m3u;Local;0").commit();

        AppHarness app = new AppHarness().start();
        // The app must be idle before reload is called, so the asserted message comes from this
        // reload and not from startup.
        assertTrue(app.idle(30000));
        app.activity.thread.reload(true, false, false, false);
        // Polled for up to 30 s because the reload finishes off the test thread; the message is
        // then read once more below.
        assertTrue(AppHarness.pump(() -> app.activity.view.message != null && app.activity.view.message.contains("(4/1)"), 30000));
        assertTrue(app.activity.view.message.contains("Playlist loaded"));
        // News 2 comes before Sport 1 although the file lists Sport first, so channels are ordered
        // by group; the file playlist's Radio 1 follows the HTTP channels.
        assertEquals("News 1/News News 2/News Sport 1/Sport Radio 1/Music", names(app.activity.view.channels));
        // Five rows: the four channels in view.channels plus Film.
        assertEquals(5, DatabaseUtils.queryNumEntries(PlaylistUpdateThread.playlistDb.database, "channel"));
        // Row index 4 is the fifth row, labelled with its 1-based number.
        assertEquals("5. Film", app.activity.view.rowText(4));
        // Five DPAD_DOWN presses followed by DPAD_CENTER must land on the Film row, which the URI
        // check below confirms.
        for (int i = 0; i < 5; i++) {
            app.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        }
        app.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        assertEquals("http://s/film", shadowOf(app.activity.videoView).getVideoURIString());
        app.stop();
        // The server is stopped before the restart, so the Live channels shown after it cannot be
        // fetched from it again.
        http.stop();

        AppHarness again = new AppHarness().start();
        assertTrue(AppHarness.pump(() -> again.activity.view.channels.size() == 4, 20000));
        assertEquals("News 1/News News 2/News Sport 1/Sport Radio 1/Music", names(again.activity.view.channels));
        again.stop();
    }

    @Test
    public void groupsAsFoldersOpenOneGroupAndBackUntilTheSwitchIsTurnedOff() throws Exception {
        // Four channels: two in Sport, one in News and Loose with no group-title, third in the
        // file.
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "groups.m3u");
        Files.write(local.toPath(), ("#EXTM3U\n#EXTINF:-1 group-title=\"News\",News 1\nhttp://s/n1\n"
                + "#EXTINF:-1 group-title=\"Sport\",Sport 1\nhttp://s/s1\n#EXTINF:-1,Loose\nhttp://s/l\n"
                + "#EXTINF:-1 group-title=\"Sport\",Sport 2\nhttp://s/s2\n").getBytes());
        AppHarness.prefs().edit().putString("pref_key_playlist_1", local.getPath() + ";m3u;Local;0")
                .putBoolean("pref_key_show_channels_groups_as_folders", true).commit();
        AppHarness app = new AppHarness().start();
        AppSettings view = app.activity.view;
        // Folder mode shows one row per group plus each ungrouped channel, here 3 rows.
        assertTrue(AppHarness.pump(() -> view.rowCount() == 3, 20000));
        // Loose keeps the number 4, its position in the whole file, not its row position.
        assertEquals("News|Sport|4. Loose", rows(view));
        app.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        // One press down selects the Sport folder and CENTER opens it.
        app.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        // Inside a folder only its channels are listed, still numbered by file position (2 and 3).
        assertEquals("2. Sport 1|3. Sport 2", rows(view));
        app.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        app.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        assertEquals("http://s/s2", shadowOf(app.activity.videoView).getVideoURIString());
        // BACK must report the key as handled and return to the folder rows with Sport still the
        // selected group.
        assertTrue(app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals("News|Sport|4. Loose", rows(view));
        assertEquals("Sport", view.getSelectedGroup());

        // MENU opens the settings fragment, which is added asynchronously, hence the wait before
        // looking up the preference.
        app.activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        AppHarness.pump(() -> app.activity.getSettings().isAdded(), 5000);
        ((CheckBoxPreference) app.activity.getSettings().findPreference("pref_key_show_channels_groups_as_folders")).setChecked(false);
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Closing settings with the switch off brings back a flat list of all four channels.
        assertTrue(AppHarness.pump(() -> view.rowCount() == 4, 5000));
        app.stop();
    }

    /**
     * Joins all row texts with "|" and no separator before the first, giving for example
     * "News|Sport|4. Loose".
     */
    private static String rows(AppSettings view) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < view.rowCount(); i++) {
            b.append(i > 0 ? "|" : "").append(view.rowText(i));
        }
        return b.toString();
    }
}
