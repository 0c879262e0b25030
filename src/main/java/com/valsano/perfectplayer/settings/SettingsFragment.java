/*
 * Builds the player's settings screen from an XML preference resource and keeps each entry's
 * summary showing its current value. It disables the data-server, logo and management entries when
 * the host reports white-list mode, and adds the unlock and review entries at run time. While
 * resumed, it listens for preference changes, cleans text values, keeps the four management modes
 * exclusive and records what the change will require. When the fragment detaches, those flags are
 * passed to the host as a UI refresh, a reload or a cancelled reload, and a restart notice. Folder
 * and file choices go out to FilePicker with one request code and return through onActivityResult,
 * keyed by the caller string.
 */
package com.valsano.perfectplayer.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.eagleiv.yb.R;
import com.valsano.perfectplayer.AppSettings;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.util.CacheUtils;
import com.valsano.perfectplayer.util.FilePicker;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set by a change to the data server, logo download, EPG assign mode or logos folder, or
     * through markReloadRequired. In onDetach this flag wins over assignModeChanged.
     */
    private boolean reloadRequired = false;
    /**
     * Never set in this class. It is read only as an argument to host.reload in onDetach.
     */
    private boolean playlistChanged = false;
    private boolean restartNeeded = false;
    private boolean assignModeChanged = false;
    private boolean remoteOrGroupsChanged = false;
    private boolean clockChanged = false;

    /**
     * Receives the pending flags in onDetach. It must be set before onCreate, because onCreate
     * reads white-list mode from it; when it is null, white-list mode counts as off and onDetach
     * does nothing.
     */
    private PlaylistUpdateThread host = null;

    /**
     * Both clock sub-options are editable only while the clock checkbox is on. The summaries are
     * refreshed even when the options are disabled, so the greyed entries still show their current
     * labels.
     */
    private void updateClockPreferences(boolean showClock) {
        // update clock_font_size pref
        ListPreference clockFontSizeListPref = (ListPreference) findPreference("pref_key_clock_font_size");
        clockFontSizeListPref.setSummary(clockFontSizeListPref.getEntry());
        clockFontSizeListPref.setEnabled(showClock);

        // update clock_position pref
        ListPreference clockPositionListPref = (ListPreference) findPreference("pref_key_clock_position");
        clockPositionListPref.setSummary(clockPositionListPref.getEntry());
        clockPositionListPref.setEnabled(showClock);
    }

    /**
     * Each lookup is null-checked, so a preference missing from the screen is skipped instead of
     * throwing. It turns off the unlock entry that onCreate adds and turns on the entry that
     * onCreate disabled when the app was not the full version.
     */
    public void updateFullVersionState() {
        Preference preference = findPreference("pref_key_unlock_full_version");
        if (preference != null) {
            preference.setEnabled(false);
        }

        preference = findPreference("pref_key_play_last_channel_at_startup");
        if (preference != null) {
            preference.setEnabled(true);
        }
    }

    public void setHost(PlaylistUpdateThread host) {
        this.host = host;
    }

    /**
     * Package-private hook that lets code in this package ask for a playlist reload when the
     * fragment detaches.
     */
    void markReloadRequired() {
        this.reloadRequired = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every picker launch in this class uses this request code. The "caller" extra returned by
        // the picker decides which branch handles the chosen path.
        if (requestCode == 23522432) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String chosenDir = (String) extras.get("chosenDir");
                    String caller = (String) extras.get("caller");

                    Preference preference = findPreference(caller);

                    // The preference type is checked before the backup and restore keys. A picker
                    // launched for a custom preference is routed by its class, whatever its key.
                    if (preference instanceof EditTextAndButtonPreference) {
                        EditTextAndButtonPreference editTextAndButtonPreference = (EditTextAndButtonPreference) preference;
                        // The path goes into the visible text field of the preference's view.
                        editTextAndButtonPreference.getEditTextView().setText(chosenDir);
                    } else if (preference instanceof FolderPreference) {
                        FolderPreference folderPreference = (FolderPreference) preference;
                        folderPreference.setFolder(chosenDir);
                    } else if (preference instanceof PlaylistPreference) {
                        PlaylistPreference playlistPreference = (PlaylistPreference) preference;
                        playlistPreference.setUrl(chosenDir);
                    } else if ("pref_key_backup_settings".equals(caller)) {
                        // Backup writes into the chosen directory and reports the outcome with a
                        // short toast.
                        if (new SettingsBackup().backupTo(chosenDir)) {
                            Toast.makeText(MainActivity.appContext, R.string.text_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.appContext, R.string.text_failure, Toast.LENGTH_SHORT).show();
                        }
                    } else if ("pref_key_restore_settings".equals(caller)) {
                        // Restore receives the chosen backup file; the picker was limited to
                        // ".ppbck" files.
                        MainActivity.activity.restoreSettings(chosenDir);
                    }

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each creation starts with no pending actions, so onDetach reacts only to changes made
        // while this instance was shown.
        reloadRequired = false;
        playlistChanged = false;
        restartNeeded = false;
        assignModeChanged = false;
        remoteOrGroupsChanged = false;
        clockChanged = false;
        // This is read once. Toggling white-list mode on the host later does not re-enable or
        // disable anything on the current screen.
        boolean whiteListMode = host != null && host.isWhiteListMode();
        addPreferencesFromResource(R.xml.preferences);
        // Set summary to general preferences at run-time
        final EditTextPreference iptvDataServerPreference = (EditTextPreference) findPreference("pref_key_iptv_data_server");
        // An empty or missing server text falls back to the resource hint, so the summary is never
        // blank.
        iptvDataServerPreference.setSummary(iptvDataServerPreference.getText() != null && iptvDataServerPreference.getText().length() > 0 ?
                iptvDataServerPreference.getText() :
                MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
        if (whiteListMode) {
            iptvDataServerPreference.setEnabled(false);
        }

        final EditTextAndButtonPreference logosDirPreference = (EditTextAndButtonPreference) findPreference("pref_key_logos_dir");
        logosDirPreference.setSummary(logosDirPreference.getValue());
        if (whiteListMode) {
            logosDirPreference.setEnabled(false);
        } else {
            logosDirPreference.getButton().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picker opens only if write access is granted at that moment;
                            // otherwise the click does nothing.
                            if (MainActivity.activity.checkWriteAccess()) {
                                Intent intent = new Intent(getActivity(), FilePicker.class);
                                String initDir = logosDirPreference.getEditTextView().getText().toString();
                                // The picker opens in the current folder only when the field holds
                                // text; an empty field lets the picker choose its own start.
                                if (initDir.length() > 0) {
                                    intent.putExtra("startDir", initDir);
                                }
                                intent.putExtra("selectDir", true);
                                intent.putExtra("caller", logosDirPreference.getKey());
                                startActivityForResult(intent, 23522432);
                            }
                        }
                    }
            );
        }
        // The folder icon is set in both modes, so the disabled button in white-list mode still
        // looks the same.
        logosDirPreference.getButton().setImageResource(R.drawable.ic_folder2);

        UDPXYPreference udpxyPreference = (UDPXYPreference) findPreference("pref_key_udpxy_server");
        // Same fallback as the data server: an empty server shows the generic hint.
        udpxyPreference.setSummary(TextUtils.isEmpty(udpxyPreference.getServer()) ? MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : udpxyPreference.getServer());

        // update language pref
        ListPreference languageListPref = (ListPreference) findPreference("pref_key_language");
        // getEntry returns the label shown for the stored value, so the summary reads like the
        // list choice rather than the raw value.
        languageListPref.setSummary(languageListPref.getEntry());

        // update theme pref
        ListPreference themeListPref = (ListPreference) findPreference("pref_key_theme");
        themeListPref.setSummary(themeListPref.getEntry());

        // update font size pref
        ListPreference fontSizeListPref = (ListPreference) findPreference("pref_key_font_size");
        fontSizeListPref.setSummary(fontSizeListPref.getEntry());

        // update clock pref
        final CheckBoxPreference showClockCheckBoxPreference = (CheckBoxPreference) findPreference("pref_key_show_clock");
        // Applies the clock checkbox's current state to the two dependent clock options when the
        // screen opens.
        updateClockPreferences(showClockCheckBoxPreference.isChecked());

        // update decoder pref
        ListPreference decoderListPref = (ListPreference) findPreference("pref_key_decoder");
        decoderListPref.setSummary(decoderListPref.getEntry());

        // update buffer type pref
        ListPreference bufferTypeListPref = (ListPreference) findPreference("pref_key_buffer_type");
        bufferTypeListPref.setSummary(bufferTypeListPref.getEntry());

        // update User-Agent pref
        EditTextPreference userAgentPref = (EditTextPreference) findPreference("pref_key_user_agent");
        userAgentPref.setSummary(userAgentPref.getText());

        // Set enable based on full version
        ((CheckBoxPreference) findPreference("pref_key_play_last_channel_at_startup")).setEnabled(MainActivity.fullVersion);

        // White-list mode locks every management and assign mode, so none of the exclusivity logic
        // in onSharedPreferenceChanged can run.
        if (whiteListMode) {
            (findPreference("pref_key_epgs_assign_mode")).setEnabled(false);
            (findPreference("pref_key_download_supposed_logos")).setEnabled(false);
            (findPreference("pref_key_logos_assign_mode")).setEnabled(false);
            (findPreference("pref_key_groups_management_mode")).setEnabled(false);
            (findPreference("pref_key_channels_management_mode")).setEnabled(false);
        }

        /*
         * Set on click listener at run-time to the backup settings button
         */
        findPreference("pref_key_backup_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Backup asks for write access and a directory (selectDir true). Restore, below,
                // asks only for read access and a single file.
                if (MainActivity.activity.checkWriteAccess()) {
                    Intent intent = new Intent(getActivity(), FilePicker.class);
                    intent.putExtra("selectDir", true);
                    intent.putExtra("caller", "pref_key_backup_settings");
                    startActivityForResult(intent, 23522432);
                }
                return true;
            }
        });

        /*
         * Set on click listener at run-time to the restore settings button
         */
        findPreference("pref_key_restore_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (MainActivity.activity.checkReadAccess()) {
                    Intent intent = new Intent(getActivity(), FilePicker.class);
                    intent.putExtra("selectDir", false);
                    intent.putExtra("filterExt", ".ppbck");
                    intent.putExtra("caller", "pref_key_restore_settings");
                    startActivityForResult(intent, 23522432);
                }
                return true;
            }
        });

        /*
         * Set on click listener at run-time to the reset to defaults button
         */
        findPreference("pref_key_reset_to_defaults").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is built on the window's context rather than the application context
                // held in MainActivity.appContext.
                new AlertDialog.Builder(getActivity().getWindow().getContext())
                    .setTitle(MainActivity.appContext.getString(R.string.pref_defaults_title_reset_to_defaults))
                    .setMessage(MainActivity.appContext.getString(R.string.pref_defaults_confirm_question_reset_to_defaults))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(MainActivity.appContext.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Null is passed instead of a backup path; this is the reset path to
                            // the defaults.
                            MainActivity.activity.restoreSettings(null);
                        }})
                    .setNegativeButton(MainActivity.appContext.getString(R.string.text_no), null)
                    .show();
                return true;
            }
        });

        /*
         * Create the unlock full version Preference at run-time
         */
        final Preference preferenceUnlockFullVersion = new Preference(getActivity());
        // The key matches the lookup in updateFullVersionState, which lets a later unlock disable
        // this entry.
        preferenceUnlockFullVersion.setTitle(MainActivity.appContext.getString(R.string.pref_title_unlock_full_version));
        preferenceUnlockFullVersion.setKey("pref_key_unlock_full_version");
        // Runtime entries are appended after everything loaded from XML, so they appear near the
        // end of the screen.
        getPreferenceScreen().addPreference(preferenceUnlockFullVersion);

        // Disable it if the full version is already unlocked
        if (MainActivity.fullVersion) {
            preferenceUnlockFullVersion.setEnabled(false);
        } else {
            preferenceUnlockFullVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MainActivity.activity.unlockFullVersion();
                    return true;
                }
            });
        }

        // The review entry is considered only while no review time has been stored. A zero default
        // means "never reviewed".
        if (MainActivity.prefs.getLong("pref_key_last_app_reviewed", 0L) == 0L) {
            // Check if we are allowed to show it based on first settings usage
            long firstShowedTime = MainActivity.prefs.getLong("pref_key_first_settings_showed", 0L);
            long now = System.currentTimeMillis();

            // The first visit only records the timestamp, so the entry never appears on the first
            // opening of the screen.
            if (firstShowedTime == 0) {
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putLong("pref_key_first_settings_showed", now);
                editor.apply();
            } else {
                // The value is 1000*60*60*48 = 172,800,000 ms. If the first visit was at T, the
                // entry is added on any opening after T + 172,800,000.
                long twoDays = 1000 * 60 * 60 * 48;
                if (now > firstShowedTime + twoDays) {
                    /*
                     * Create the Leave a review for the app at run-time
                     */
                    final Preference preference = new Preference(getActivity());
                    preference.setTitle(MainActivity.appContext.getString(R.string.pref_title_leave_a_review));
                    getPreferenceScreen().addPreference(preference);

                    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference1) {
                            // Inside this listener, "preference" is the outer review entry, not
                            // the clicked preference1 parameter.
                            final String appPackageName = MainActivity.activity.getPackageName();
                            // The store's app scheme is tried first. If no activity handles it,
                            // ActivityNotFoundException leads to the web page for the same
                            // package.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            // Storing a non-zero review time makes the check above fail on every
                            // later opening, so the entry is shown until it is clicked once.
                            preference.setEnabled(false);
                            SharedPreferences.Editor editor = MainActivity.prefs.edit();
                            editor.putLong("pref_key_last_app_reviewed", System.currentTimeMillis());
                            editor.apply();
                            return true;
                        }
                    });
                }
            }
        }

        // The playlist and extra sections are built last, after all fixed entries exist. They
        // receive this fragment, the screen and the same white-list flag.
        PlaylistSettings playlistSettings = new PlaylistSettings(this, this.getPreferenceScreen(), whiteListMode);
        playlistSettings.populate();

        ExtraSettings extraSettings = new ExtraSettings(this, this.getPreferenceScreen(), whiteListMode);
        extraSettings.setup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // The background is painted black only when the superclass returned a view.
            view.setBackgroundColor(Color.BLACK);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (host != null) {
            // The UI refresh is sent every time, even when both flags are false; the host decides
            // what to do with them.
            host.updateUiSettings(remoteOrGroupsChanged, clockChanged);
            // The reload takes priority over a plain mode change. If the EPG mode was turned off
            // (reload) and the logos mode turned on (assign change), only the reload happens.
            if (reloadRequired) {
                host.reload(true, false, playlistChanged, false);
            } else if (assignModeChanged) {
                host.cancelReload();
            }
            // The restart notice is shown independently of the reload branch.
            if (restartNeeded) host.showMessage(
                    MainActivity.appContext.getString(R.string.text_info),
                    MainActivity.appContext.getString(R.string.text_need_restart),
                    Toast.LENGTH_LONG, 5000);
        }
    }

    @Override
    public void onPause() {
        // The listener is removed before the superclass pause, and onResume adds it back after the
        // superclass resume. Changes are tracked only while the fragment is resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key is ignored before the switch, because switching on a null string would throw.
        if (key == null) return;
        switch (key) {
            case "pref_key_decoder":
            case "pref_key_buffer_type":
                ListPreference listPref = (ListPreference) findPreference(key);
                if (listPref != null) {
                    listPref.setSummary(listPref.getEntry());
                }
                break;
            case "pref_key_iptv_data_server":
                EditTextPreference iptvDataServerPreference = (EditTextPreference) findPreference(key);
                String iptvDataServer = null;
                if (iptvDataServerPreference.getText() != null) {
                    // The regex class removes every line feed, tab and '|' character, then trims
                    // the ends. For example, "host:80\n" becomes "host:80".
                    iptvDataServer = iptvDataServerPreference.getText().replaceAll("[\n|\t]", "").trim();
                }
                // The cleaned text is written back, so the stored value and the summary match what
                // was displayed.
                iptvDataServerPreference.setText(iptvDataServer);
                iptvDataServerPreference.setSummary(iptvDataServer == null || iptvDataServer.length() <= 0 ?
                        MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server) : iptvDataServer);
                reloadRequired = true;
                break;
            case "pref_key_download_supposed_logos":
                reloadRequired = true;
                break;
            case "pref_key_epgs_assign_mode":
                // Turning the EPG mode on clears the other three modes. Because setChecked
                // persists, each box that was on fires this listener again for its own key.
                if (((CheckBoxPreference) findPreference(key)).isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
                    assignModeChanged = true;
                } else {
                    // Unlike the other three modes, turning EPG mode off asks for a full reload
                    // rather than only marking the mode as changed.
                    reloadRequired = true;
                }
                break;
            case "pref_key_logos_assign_mode":
                if (((CheckBoxPreference) findPreference(key)).isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
                }
                // The logos, groups and channels modes mark the change whether they were turned on
                // or off; only the "on" case clears the siblings.
                assignModeChanged = true;
                break;
            case "pref_key_groups_management_mode":
                if (((CheckBoxPreference) findPreference(key)).isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
                }
                assignModeChanged = true;
                break;
            case "pref_key_channels_management_mode":
                if (((CheckBoxPreference) findPreference(key)).isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
                }
                assignModeChanged = true;
                break;
            case "pref_key_enable_perfect_remote":
            case "pref_key_show_channels_groups_as_folders":
                // These two keys only affect the UI, passed to host.updateUiSettings in onDetach;
                // they need no reload.
                remoteOrGroupsChanged = true;
                break;
            case "pref_key_udpxy_server":
                UDPXYPreference udpxyPreference = (UDPXYPreference) findPreference(key);
                String udpxyServer = udpxyPreference.getServer();
                // Only the summary is refreshed; changing the relay server sets no flag.
                udpxyPreference.setSummary(TextUtils.isEmpty(udpxyServer) ? MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : udpxyServer);
                break;
            case "pref_key_user_agent":
                EditTextPreference userAgentPref = (EditTextPreference) findPreference(key);
                String userAgent = null;
                if(userAgentPref.getText() != null) {
                    // The user agent is cleaned the same way as the data server. An empty result
                    // leaves an empty summary, because no fallback text is used here.
                    userAgent = userAgentPref.getText().replaceAll("[\n|\t]", "").trim();
                }
                userAgentPref.setText(userAgent);
                userAgentPref.setSummary(userAgent);
                break;
            case "pref_key_logos_dir":
                EditTextAndButtonPreference logosDirPref = (EditTextAndButtonPreference) findPreference(key);
                String logosDirPath = null;
                if(logosDirPref.getValue() != null) {
                    logosDirPath = logosDirPref.getValue().replaceAll("[\n|\t]", "").trim();
                }
                logosDirPref.setValue(logosDirPath);
                logosDirPref.setSummary(logosDirPath);

                // Write access is requested only for an external-storage path; the reload is
                // requested for any path.
                if (CacheUtils.isExternalStoragePath(logosDirPath)) {
                    MainActivity.activity.checkWriteAccess();
                }
                reloadRequired = true;
                break;
            case "pref_key_pin":
                // This key sets no pending flag.
                AppSettings.pinTime = 0;
                break;
            case "pref_key_show_clock":
                // Only re-enables or disables the dependent clock options; clockChanged is set by
                // those options themselves.
                updateClockPreferences(((CheckBoxPreference) findPreference(key)).isChecked());
                break;
            case "pref_key_clock_font_size":
            case "pref_key_clock_position":
                // A clock size or position change is sent to the host as a UI update in onDetach,
                // not as a reload.
                clockChanged = true;
                listPref = (ListPreference) findPreference(key);
                if (listPref != null) {
                    listPref.setSummary(listPref.getEntry());
                }
                break;
            case "pref_key_theme":
                // There is no break here: a theme change also runs the summary update and sets the
                // restart flag below.
                com.valsano.perfectplayer.util.ThemeUtils.onThemeChanged();
            case "pref_key_language":
            case "pref_key_font_size":
            case "pref_key_config":
                listPref = (ListPreference) findPreference(key);
                if (listPref != null) {
                    listPref.setSummary(listPref.getEntry());
                }
                // Language, font size and config changes, and theme through the fall-through
                // above, take effect only after the app restarts, so onDetach shows the notice.
                restartNeeded = true;
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        View v = getView();
        if (v != null) {
            // Giving the fragment's root view focus on start lets key input reach the preference
            // list at once.
            v.requestFocus();
        }
    }
}
