package com.valsano.perfectplayer.playlist;

import android.content.Context;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.model.Playlist;
import com.valsano.perfectplayer.util.CacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Downloads remote playlists into their cache files. Local files are read where they are.
 */
public class PlaylistChecker {
    private static final String TAG = PlaylistChecker.class.getSimpleName();
    private final PlaylistUpdateThread thread;

    public PlaylistChecker(PlaylistUpdateThread thread) {
        this.thread = thread;
    }

    /**
     * True when new content came: the download differs from the cache file, which it then
     * replaces. A failed download keeps the old cache file.
     */
    public boolean refresh(Playlist p) {
        if (p.url == null || CacheUtils.isLocalFile(p.url) || p.cacheName == null) {
            return false;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = CacheUtils.openUrl(p.url, null)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                data.write(buffer, 0, n);
            }
            File cache = MainActivity.appContext.getFileStreamPath(p.cacheName);
            if (cache.isFile() && Arrays.equals(Files.readAllBytes(cache.toPath()), data.toByteArray())) {
                return false;
            }
            try (OutputStream out = MainActivity.appContext.openFileOutput(p.cacheName, Context.MODE_PRIVATE)) {
                data.writeTo(out);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Playlist not downloaded: " + p.url + " (" + e.getMessage() + ")");
            return false;
        }
    }
}
