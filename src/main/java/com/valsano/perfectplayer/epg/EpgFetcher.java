/*
 * Opens the source URL as a zip stream and positions it at the first entry. That entry's bytes go
 * to EpgUpdater.load, which parses and stores them. An I/O failure here is logged and returned as
 * false, before anything is replaced.
 */
package com.valsano.perfectplayer.epg;

import android.util.Log;

import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.util.CacheUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Loads a zip EPG source (format 2): the first file in the zip is its XMLTV.
 */
public class EpgFetcher {
    private static final String TAG = EpgFetcher.class.getSimpleName();

    public static boolean fetch(EpgSource s, PlaylistUpdateThread thread) {
        try (InputStream in = CacheUtils.openUrl(s.url, null); ZipInputStream zip = new ZipInputStream(in)) {
            // getNextEntry positions the stream at the first entry's data; the later entries are
            // never read.
            if (zip.getNextEntry() == null) {
                throw new IOException("empty zip");
            }
            return new EpgUpdater(thread).load(s, zip);
        } catch (IOException e) {
            Log.w(TAG, "EPG zip not read: " + s.url + " (" + e.getMessage() + ")");
            return false;
        }
    }
}
