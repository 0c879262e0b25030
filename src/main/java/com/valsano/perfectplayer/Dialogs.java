/*
 * Shows the main screen's info dialogs, each with a fixed title and one string resource, and
 * passes EPG refreshes on to the channel view given at construction.
 */
package com.valsano.perfectplayer;

import android.app.Activity;
import android.app.AlertDialog;

import com.eagleiv.yb.R;

/**
 * The main screen's dialogs.
 */
public class Dialogs {
    private final Activity activity;
    private final AppSettings view;

    Dialogs(Activity activity, AppSettings view) {
        this.activity = activity;
        this.view = view;
    }

    /**
     * The OK button has no listener, so it only closes the dialog.
     */
    private void hint(int text) {
        new AlertDialog.Builder(activity).setTitle(R.string.text_info).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showLogosDirDialog() {
        hint(R.string.text_logos_dir_restricted);
    }

    public void showDirsDialog() {
        hint(R.string.text_dirs_restricted);
    }

    /**
     * Brings the shown programmes up to date after an EPG load.
     */
    public void refresh() {
        view.refresh();
    }
}
