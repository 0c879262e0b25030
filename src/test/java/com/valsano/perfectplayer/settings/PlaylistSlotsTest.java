/*
 * Drives the settings screen's playlist slot dialogs and checks what each edit does to the
 * playlist database and to the list of slot preferences. Three playlists are seeded in shared
 * preferences before the app starts; the menu key then opens SettingsFragment, whose private
 * reloadRequired flag is read by reflection. The expected layout keeps the filled slots numbered
 * from 1 with exactly one empty slot after them.
 */
package com.valsano.perfectplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.view.KeyEvent;
import android.widget.EditText;

import com.eagleiv.yb.R;
import com.valsano.perfectplayer.AppHarness;
import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.model.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PlaylistSlotsTest {
    private SettingsFragment settings;

    /**
     * The dialog is opened through DialogPreference's non-public showDialog, as a click would. A
     * null url leaves the field as loaded; the positive button then commits the entry.
     */
    private void edit(String key, String url) throws Exception {
        DialogPreference slot = (DialogPreference) settings.findPreference(key);
        Method show = DialogPreference.class.getDeclaredMethod("showDialog", Bundle.class);
        show.setAccessible(true);
        show.invoke(slot, (Bundle) null);
        AlertDialog dialog = (AlertDialog) slot.getDialog();
        if (url != null) {
            ((EditText) dialog.findViewById(R.id.etPlaylistUrl)).setText(url);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition never holds, so pump runs to its 300 ms limit, giving the work started by
        // the click time to finish.
        AppHarness.pump(() -> false, 300);
    }

    private boolean reloadRequired() throws Exception {
        Field f = SettingsFragment.class.getDeclaredField("reloadRequired");
        f.setAccessible(true);
        return f.getBoolean(settings);
    }

    private static String urls() {
        StringBuilder b = new StringBuilder();
        // Each playlist becomes "number=url" separated by spaces, so a whole slot layout compares
        // as one string, for example "1=/a.m3u 2=/c.m3u".
        for (Playlist p : PlaylistUpdateThread.playlistDb.loadPlaylists(1)) {
            b.append(p.number).append('=').append(p.url).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void unchangedAndEmptyEditsWriteNothingAndDeleteMovesSlotsUp() throws Exception {
        AppHarness.prefs().edit().putString("pref_key_playlist_1", "/a.m3u;m3u;A;0")
                .putString("pref_key_playlist_2", "/b.m3u;m3u;B;0")
                .putString("pref_key_playlist_3", "/c.m3u;m3u;C;0").commit();
        AppHarness app = new AppHarness().start();
        assertTrue(app.idle(20000));
        // The menu key opens the settings, and the loop waits up to 5 s for the fragment to be
        // added before any slot is looked up.
        app.activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        AppHarness.pump(() -> app.activity.getSettings().isAdded(), 5000);
        settings = app.activity.getSettings();

        edit("pref_key_playlist_1", null);
        assertFalse(reloadRequired());
        // Clearing the empty slot 4 adds no playlist and no slot 5, and no reload is asked for.
        edit("pref_key_playlist_4", "");
        assertNull(settings.findPreference("pref_key_playlist_5"));
        assertEquals("1=/a.m3u 2=/b.m3u 3=/c.m3u", urls());
        assertFalse(reloadRequired());

        // Emptying slot 2 deletes it: the database renumbers /c.m3u to 2, slot 3 becomes the empty
        // slot, and slot 4 is gone.
        edit("pref_key_playlist_2", "");
        assertTrue(reloadRequired());
        assertTrue(AppHarness.pump(() -> urls().equals("1=/a.m3u 2=/c.m3u"), 5000));
        assertEquals("/c.m3u", ((PlaylistPreference) settings.findPreference("pref_key_playlist_2")).getPlaylist().url);
        assertNull(((PlaylistPreference) settings.findPreference("pref_key_playlist_3")).getPlaylist());
        assertNull(settings.findPreference("pref_key_playlist_4"));

        // Filling the empty slot 3 appends /d.m3u and opens a new empty slot 4.
        edit("pref_key_playlist_3", "/d.m3u");
        assertEquals("1=/a.m3u 2=/c.m3u 3=/d.m3u", urls());
        assertTrue(settings.findPreference("pref_key_playlist_4") != null);
        app.stop();
    }
}
