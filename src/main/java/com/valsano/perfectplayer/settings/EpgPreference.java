package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.TextUtils;

import com.eagleiv.yb.R;
import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.epg.EpgSource;

/**
 * One EPG source slot: its URL, edited in a dialog. OK stores it in the EPG database: a URL on the
 * empty slot adds a source, a changed URL updates it, an empty one deletes it.
 */
public class EpgPreference extends EditTextPreference {
    private final ExtraSettings extraSettings;
    private final int index;
    private final EpgSource source;

    EpgPreference(Context context, ExtraSettings extraSettings, int index, EpgSource source) {
        super(context);
        this.extraSettings = extraSettings;
        this.index = index;
        this.source = source;
        setPersistent(false);
        setKey("pref_key_epg_" + index);
        setTitle(context.getString(R.string.pref_general_title_epg) + " " + index);
        setSummary(source == null ? context.getString(R.string.pref_general_summary_epg) : source.url);
        setText(source == null ? null : source.url);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        String url = getText() == null ? "" : getText().trim();
        if (!positiveResult || (source == null ? url.isEmpty() : url.equals(source.url))) {
            return;
        }
        // A ".zip" URL is a zip source (format 2), any other XMLTV (format 1).
        int format = url.toLowerCase().endsWith(".zip") ? 2 : 1;
        if (source == null) {
            EpgSource s = new EpgSource();
            s.index = index;
            s.code = Integer.toString(index);
            s.url = url;
            s.format = format;
            PlaylistUpdateThread.epgDb.addSource(s);
        } else if (TextUtils.isEmpty(url)) {
            extraSettings.removeSource(source);
        } else {
            source.url = url;
            source.format = format;
            PlaylistUpdateThread.epgDb.updateSource(source);
        }
        extraSettings.setup();
        extraSettings.refresh();
    }
}
