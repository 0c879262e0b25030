/*
 * Checks that an app start moves a playlist from its legacy preference into the playlist database,
 * keeping URL and name, and removes the preference; the playlist file does not need to exist, and
 * both the playlist and EPG databases must be open afterwards.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valsano.perfectplayer.model.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startMovesLegacyPlaylistIntoDatabase() throws Exception {
        AppHarness.prefs().edit().putString("pref_key_playlist_1", "/nowhere/list.m3u;m3u;Home;0").commit();
        AppHarness app = new AppHarness().start();
        assertTrue(app.idle(20000));
        // Both database handles are static on PlaylistUpdateThread and are checked only after the
        // app is idle.
        assertTrue(PlaylistUpdateThread.playlistDb.database.isOpen());
        assertTrue(PlaylistUpdateThread.epgDb.database.isOpen());
        ArrayList<Playlist> playlists = PlaylistUpdateThread.playlistDb.loadPlaylists(1);
        assertEquals(1, playlists.size());
        assertEquals("/nowhere/list.m3u", playlists.get(0).url);
        assertEquals("Home", playlists.get(0).name);
        assertFalse(AppHarness.prefs().contains("pref_key_playlist_1"));
        app.stop();
    }
}
