package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.valsano.perfectplayer.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistJobTest {
    private static String names(ArrayList<Channel> channels) {
        StringBuilder b = new StringBuilder();
        for (Channel c : channels) {
            b.append(c.name).append('/').append(c.groupTitle).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void httpAndFilePlaylistsShowGroupedAreSavedAndShowAgainAfterRestart() throws Exception {
        LocalHttp http = new LocalHttp()
                .put("/live.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"News\",News 1\nhttp://s/n1\n"
                        + "#EXTINF:-1 group-title=\"Sport\",Sport 1\nhttp://s/s1\n"
                        + "#EXTINF:-1 group-title=\"News\",News 2\nhttp://s/n2\n")
                .put("/vod.m3u", "#EXTM3U\n#EXTINF:-1,Film\nhttp://s/film\n");
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.m3u");
        Files.write(local.toPath(), "#EXTM3U\n#EXTINF:-1 group-title=\"Music\",Radio 1\nhttp://s/r1\n".getBytes());
        AppHarness.prefs().edit()
                .putString("pref_key_playlist_1", http.url("/live.m3u") + ";m3u;Live;0")
                .putString("pref_key_playlist_2", http.url("/vod.m3u") + ";m3u;Films;1")
                .putString("pref_key_playlist_3", local.getPath() + ";m3u;Local;0").commit();

        AppHarness app = new AppHarness().start();
        assertTrue(app.idle(30000));
        app.activity.thread.reload(true, false, false, false);
        assertTrue(AppHarness.pump(() -> app.activity.view.message != null && app.activity.view.message.contains("(4/1)"), 30000));
        assertTrue(app.activity.view.message.contains("Playlist loaded"));
        assertEquals("News 1/News News 2/News Sport 1/Sport Radio 1/Music", names(app.activity.view.channels));
        assertEquals(5, DatabaseUtils.queryNumEntries(PlaylistUpdateThread.playlistDb.database, "channel"));
        app.stop();
        http.stop();

        AppHarness again = new AppHarness().start();
        assertTrue(AppHarness.pump(() -> again.activity.view.channels.size() == 4, 20000));
        assertEquals("News 1/News News 2/News Sport 1/Sport Radio 1/Music", names(again.activity.view.channels));
        again.stop();
    }
}
