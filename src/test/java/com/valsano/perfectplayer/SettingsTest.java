/*
 * Exercises SettingsFragment inside the running app: backup to a picked folder, reset to defaults,
 * restore, unlocking the full version through the Billing test hook, the review link, the
 * need-restart message, mutually exclusive modes, cleaning of typed values, folder picks, the PIN
 * prompt and playing the last channel at startup. The app field holds the harness of the current
 * test so the helpers can reach its activity. Static state such as Billing's paid flag,
 * AppSettings.pinTime and MainActivity.fullVersion outlives a single test, so tests set the paid
 * flag only around the call that reads it and zero pinTime before use.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.EditText;

import com.eagleiv.yb.R;
import com.valsano.perfectplayer.settings.EditTextAndButtonPreference;
import com.valsano.perfectplayer.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Assigned at the start of every test before open, pick or enterPin are used.
     */
    private AppHarness app;

    /**
     * MENU opens settings asynchronously; the result of the 5 s wait is not checked, so the
     * fragment is returned even if it never got added.
     */
    private SettingsFragment open() {
        app.activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        AppHarness.pump(() -> app.activity.getSettings().isAdded(), 5000);
        return app.activity.getSettings();
    }

    /**
     * Delivers a folder-picker result straight to onActivityResult with the caller key and path as
     * extras, then pumps 300 ms with a predicate that never holds, just to let queued work run.
     */
    private void pick(SettingsFragment settings, String caller, String chosen) {
        settings.onActivityResult(23522432, Activity.RESULT_OK, new Intent().putExtra("caller", caller).putExtra("chosenDir", chosen));
        AppHarness.pump(() -> false, 300);
    }

    /**
     * Calls the click listener directly instead of performing a view click.
     */
    private static void click(SettingsFragment settings, String key) {
        Preference p = settings.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    @Test
    public void backupResetRestoreUnlockReviewAndRestartNotice() throws Exception {
        // Seeds a playlist and an EPG source in preferences plus a first-settings time 49 hours
        // back; the playlist is found in the database later, before the reset.
        AppHarness.prefs().edit().putString("pref_key_playlist_1", "/a.m3u;m3u;A;0").putString("pref_key_epg_1", "/e.xml")
                .putLong("pref_key_first_settings_showed", System.currentTimeMillis() - 49 * 3600000L).commit();
        app = new AppHarness().start();
        assertTrue(app.idle(20000));
        SettingsFragment settings = open();
        assertEquals(app.activity.getString(R.string.pref_general_summary_iptv_data_server),
                settings.findPreference("pref_key_iptv_data_server").getSummary());
        ((ListPreference) settings.findPreference("pref_key_theme")).setValue("light");
        // The light theme colour is recorded to prove later that reset changes it and restore
        // brings it back.
        int light = ThemeColors.backgroundColor;
        // Written straight to preferences, bypassing the fragment, before the backup is taken.
        AppHarness.prefs().edit().putBoolean("pref_key_white_list_mode", true).commit();

        click(settings, "pref_key_backup_settings");
        // Clicking backup only starts the picker for a result, tagged with the caller key.
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("pref_key_backup_settings", picker.getStringExtra("caller"));
        File backups = app.activity.getDir("backups", 0);
        pick(settings, "pref_key_backup_settings", backups.getPath());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // The second pick names a folder inside settings.ppbck, the file the first backup wrote,
        // and must report Failed.
        pick(settings, "pref_key_backup_settings", new File(new File(backups, "settings.ppbck"), "x").getPath());
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());

        click(settings, "pref_key_unlock_full_version");
        assertEquals("The full version was not purchased", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.fullVersion);
        // The paid flag is set only around the click and cleared right after, so no later start
        // sees it.
        Billing.setPaidForTest(true);
        click(settings, "pref_key_unlock_full_version");
        Billing.setPaidForTest(false);
        assertTrue(MainActivity.fullVersion);
        assertFalse(settings.findPreference("pref_key_unlock_full_version").isEnabled());
        // Unlocking disables its own entry and enables play-last-channel-at-startup.
        assertTrue(settings.findPreference("pref_key_play_last_channel_at_startup").isEnabled());
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The review entry is expected to be the last preference on the screen.
        Preference review = screen.getPreference(screen.getPreferenceCount() - 1);
        assertEquals(app.activity.getString(R.string.pref_title_leave_a_review), review.getTitle());
        review.getOnPreferenceClickListener().onPreferenceClick(review);
        assertEquals("market://details?id=com.eagleiv.yb", shadowOf(app.activity).getNextStartedActivity().getDataString());
        // Clicking review opens the store link and stores a nonzero review time.
        assertTrue(AppHarness.prefs().getLong("pref_key_last_app_reviewed", 0) > 0);
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Closing settings after these changes must show the need-restart text.
        assertTrue(AppHarness.pump(() -> app.activity.view.message != null
                && app.activity.view.message.contains(app.activity.getString(R.string.text_need_restart)), 5000));

        settings = open();
        click(settings, "pref_key_reset_to_defaults");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The seeded playlist is in the database before the reset.
        assertEquals(1, PlaylistUpdateThread.playlistDb.loadPlaylists(1).size());
        PlaylistUpdateThread old = app.activity.thread;
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the reset replaces the update thread; the test waits for the new one and then
        // for idle.
        assertTrue(AppHarness.pump(() -> app.activity.thread != old, 20000));
        assertTrue(app.idle(20000));
        assertTrue(PlaylistUpdateThread.playlistDb.loadPlaylists(1).isEmpty());
        // Reset empties the playlists, removes the theme key and changes the background colour.
        assertFalse(AppHarness.prefs().contains("pref_key_theme"));
        assertTrue(ThemeColors.backgroundColor != light);

        settings = open();
        assertTrue(settings.findPreference("pref_key_iptv_data_server").isEnabled());
        pick(settings, "pref_key_restore_settings", new File(backups, "settings.ppbck").getPath());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // Restore brings back the playlist, the EPG source and the light theme colour from the
        // same backup file.
        assertEquals("/a.m3u", PlaylistUpdateThread.playlistDb.loadPlaylists(1).get(0).url);
        assertEquals("/e.xml", PlaylistUpdateThread.epgDb.loadSources(2).get(0).url);
        assertEquals(light, ThemeColors.backgroundColor);
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        settings = open();
        // After restore and reopening, the data server, playlist and EPG-mode entries are
        // disabled, unlike just after the reset.
        assertFalse(settings.findPreference("pref_key_iptv_data_server").isEnabled());
        assertFalse(settings.findPreference("pref_key_playlist_1").isEnabled());
        assertFalse(settings.findPreference("pref_key_epgs_assign_mode").isEnabled());
        app.stop();
    }

    @Test
    public void modesExcludeEachOtherValuesAreCleanedAndPickedFoldersFillEntries() throws Exception {
        app = new AppHarness().start();
        assertTrue(app.idle(20000));
        SettingsFragment settings = open();
        String[] modes = {"pref_key_epgs_assign_mode", "pref_key_logos_assign_mode", "pref_key_groups_management_mode", "pref_key_channels_management_mode"};
        // Checking each mode in turn must leave only that mode checked, and the assertion message
        // names the mode that was wrong.
        for (String on : modes) {
            ((CheckBoxPreference) settings.findPreference(on)).setChecked(true);
            for (String other : modes) {
                assertEquals(other, on.equals(other), ((CheckBoxPreference) settings.findPreference(other)).isChecked());
            }
        }
        ((EditTextPreference) settings.findPreference("pref_key_iptv_data_server")).setText(" 127.0.0.1\t|\n");
        assertEquals("127.0.0.1", AppHarness.prefs().getString("pref_key_iptv_data_server", null));
        assertEquals("127.0.0.1", settings.findPreference("pref_key_iptv_data_server").getSummary());
        ((EditTextPreference) settings.findPreference("pref_key_user_agent")).setText("Agent|1\t");
        // An inner "|" is removed too, so "Agent|1\t" becomes "Agent1".
        assertEquals("Agent1", AppHarness.prefs().getString("pref_key_user_agent", null));
        ((EditTextAndButtonPreference) settings.findPreference("pref_key_logos_dir")).setValue("\t/data/logos\n");
        assertEquals("/data/logos", AppHarness.prefs().getString("pref_key_logos_dir", null));
        pick(settings, "pref_key_logos_dir", "/picked/logos");
        // A picked logos folder fills the preference's text field, while a picked plugins folder
        // is written straight to preferences.
        assertEquals("/picked/logos", ((EditTextAndButtonPreference) settings.findPreference("pref_key_logos_dir")).getEditTextView().getText().toString());
        pick(settings, "pref_key_plugins_dir", "/picked/plugins");
        assertEquals("/picked/plugins", AppHarness.prefs().getString("pref_key_plugins_dir", null));
        ((CheckBoxPreference) settings.findPreference("pref_key_show_clock")).setChecked(false);
        // Turning the clock off disables its position entry and turning it on enables its font
        // size entry.
        assertFalse(settings.findPreference("pref_key_clock_position").isEnabled());
        ((CheckBoxPreference) settings.findPreference("pref_key_show_clock")).setChecked(true);
        assertTrue(settings.findPreference("pref_key_clock_font_size").isEnabled());
        app.stop();
    }

    /**
     * With a PIN set, MENU shows a dialog whose view is an EditText instead of opening settings;
     * the positive button submits the typed PIN.
     */
    private void enterPin(String pin) {
        app.activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.pump(() -> false, 300);
    }

    @Test
    public void pinIsAskedBeforeSettingsAndAWrongOneKeepsThemClosed() throws Exception {
        // Zeroed because it is static; a wrong PIN must leave it 0 and the right one must make it
        // positive.
        AppSettings.pinTime = 0;
        AppHarness.prefs().edit().putString("pref_key_pin", "1234").commit();
        app = new AppHarness().start();
        enterPin("9999");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertEquals(null, app.activity.getSettings());
        assertEquals(0, AppSettings.pinTime);
        enterPin("1234");
        assertTrue(app.activity.getSettings().isAdded());
        assertTrue(AppSettings.pinTime > 0);
        app.stop();
    }

    @Test
    public void lastChannelPlaysAtStartOnlyWhenPaidAndSwitchedOn() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "last.m3u");
        Files.write(local.toPath(), "#EXTM3U\n#EXTINF:-1,One\nhttp://s/1\n#EXTINF:-1,Two\nhttp://s/2\n".getBytes());
        AppHarness.prefs().edit().putString("pref_key_playlist_1", local.getPath() + ";m3u;L;0").commit();
        app = new AppHarness().start();
        assertTrue(AppHarness.pump(() -> app.activity.view.rowCount() == 2, 20000));
        // Playing the second channel makes it the last one played before the app stops.
        app.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        app.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        app.stop();
        // Each pair is paid then switched-on; the paid flag is cleared right after each start, so
        // only what startup saw decides.
        boolean[][] paidAndOn = {{false, true}, {true, false}, {true, true}};
        for (boolean[] c : paidAndOn) {
            Billing.setPaidForTest(c[0]);
            AppHarness.prefs().edit().putBoolean("pref_key_play_last_channel_at_startup", c[1]).commit();
            app = new AppHarness().start();
            Billing.setPaidForTest(false);
            assertTrue(AppHarness.pump(() -> app.activity.view.rowCount() == 2, 20000));
            // Extra 300 ms after the rows appear gives startup playback time to happen.
            AppHarness.pump(() -> false, 300);
            assertEquals(c[0] && c[1] ? "http://s/2" : null, shadowOf(app.activity.videoView).getVideoURIString());
            assertEquals(c[0] && c[1] ? 1 : 0, app.activity.view.selected);
            app.stop();
        }
    }
}
