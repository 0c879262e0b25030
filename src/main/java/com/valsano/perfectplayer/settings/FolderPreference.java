/*
 * Stores a folder path as a preference and shows it as the summary. A click opens the file picker
 * in folder mode, starting at the stored folder if there is one, and the settings screen later
 * saves the choice through setFolder.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.util.FilePicker;

/**
 * A folder chosen with the folder picker; the settings screen hands the choice to setFolder.
 */
public class FolderPreference extends Preference {
    public FolderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        setSummary(getPersistedString(null));
    }

    public void setFolder(String folder) {
        persistString(folder);
        setSummary(folder);
    }

    @Override
    protected void onClick() {
        SettingsFragment fragment = MainActivity.activity.getSettings();
        // Nothing opens when there is no settings fragment or read access is not granted; the
        // preference key goes along as the caller extra.
        if (fragment != null && MainActivity.activity.checkReadAccess()) {
            Intent intent = new Intent(getContext(), FilePicker.class);
            String folder = getPersistedString(null);
            if (folder != null) {
                intent.putExtra("startDir", folder);
            }
            intent.putExtra("selectDir", true);
            intent.putExtra("caller", getKey());
            fragment.startActivityForResult(intent, 23522432);
        }
    }
}
