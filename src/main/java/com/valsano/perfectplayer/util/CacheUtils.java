package com.valsano.perfectplayer.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.render.ConnectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Where the app keeps what it downloads, and the checks around those places.
 */
public class CacheUtils {

    /**
     * pref_key_logos_dir when set, else "logos" in the app's files; created when missing. Null
     * when the folder can't be had.
     */
    public static String getLogosDir() {
        String path = MainActivity.prefs.getString("pref_key_logos_dir", null);
        File dir = TextUtils.isEmpty(path) ? new File(MainActivity.appContext.getFilesDir(), "logos") : new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    public static void setProgress(float progress, boolean indefinite, PlaylistUpdateThread thread) {
        if (thread != null) {
            thread.setProgress(progress, indefinite);
        }
    }

    public static boolean isLocalFile(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("/") || url.startsWith("file://"));
    }

    public static boolean isExternalStoragePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        return path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * A path on shared external storage outside the app's own folders there: this Android level
     * does not let the app write it.
     */
    public static boolean isRestrictedPath(String path) {
        if (!isExternalStoragePath(path)) {
            return false;
        }
        File own = MainActivity.appContext.getExternalFilesDir(null);
        return own == null || !(path.startsWith("file://") ? path.substring(7) : path).startsWith(own.getParentFile().getAbsolutePath());
    }

    /**
     * Deletes the playlist and EPG cache files and the downloaded logos in the app's own logos
     * folder that were not touched for that many days.
     */
    public static void cleanup(Context context, int days) {
        long limit = System.currentTimeMillis() - days * 24L * 3600000L;
        File[] files = context.getFilesDir().listFiles();
        File[] logos = new File(context.getFilesDir(), "logos").listFiles();
        for (File[] list : new File[][]{files, logos}) {
            if (list != null) {
                for (File f : list) {
                    boolean cache = list == logos || f.getName().matches("(playlist|epg)[a-z0-9]*");
                    if (cache && f.isFile() && f.lastModified() < limit) {
                        f.delete();
                    }
                }
            }
        }
    }

    public static boolean isAutoUpdateAllowed(Context context) {
        return ConnectionUtils.isConnected();
    }

    /**
     * Opens an http(s) URL (User-Agent from pref_key_user_agent when set), a file:// URL or a
     * local path.
     */
    public static InputStream openUrl(String url, String userAgent) throws IOException {
        if (isLocalFile(url)) {
            return new FileInputStream(url.startsWith("file://") ? url.substring(7) : url);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        String agent = userAgent != null ? userAgent : MainActivity.prefs.getString("pref_key_user_agent", null);
        if (!TextUtils.isEmpty(agent)) {
            c.setRequestProperty("User-Agent", agent);
        }
        if (c.getResponseCode() / 100 != 2) {
            c.disconnect();
            throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
        }
        return c.getInputStream();
    }
}
