package com.valsano.perfectplayer.logos;

import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.model.Channel;
import com.valsano.perfectplayer.util.CacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Fetches the logos that applyLogos left to download (channels whose logo is null) into the logos
 * folder and sets channel.logo to the file name.
 */
public class LogoDownloader {
    private static final String TAG = LogoDownloader.class.getSimpleName();
    private final PlaylistUpdateThread thread;
    private volatile boolean cancelled = false;

    public LogoDownloader(PlaylistUpdateThread thread) {
        this.thread = thread;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * downloadSupposed also uses the URL the playlists give for the channel's name. A logo whose
     * file is already there is not fetched again. In assign mode a channel that gets no new logo
     * keeps its old one.
     */
    public void download(ArrayList<Channel> channels, boolean downloadSupposed, boolean assignMode) {
        String dir = CacheUtils.getLogosDir();
        if (dir == null || channels == null) {
            return;
        }
        int i = 0;
        for (Channel channel : channels) {
            if (cancelled) {
                return;
            }
            CacheUtils.setProgress(i++ * 100.0f / channels.size(), true, thread);
            String url = channel.logoUrl;
            if (url == null && downloadSupposed) {
                url = LogoUtils.findLogoUrl(channel.name);
            }
            if (channel.logo != null || TextUtils.isEmpty(url) || CacheUtils.isLocalFile(url)) {
                continue;
            }
            String name = LogoUtils.fileName(channel.name, url);
            File file = new File(dir, name);
            if (file.isFile() || fetch(url, channel.userAgent, file)) {
                channel.logo = name;
            } else if (assignMode) {
                channel.logo = channel.oldLogo;
            }
        }
        CacheUtils.setProgress(100.0f, true, thread);
    }

    public void downloadMissing(ArrayList<Channel> channels, boolean assignMode) {
        download(channels, true, assignMode);
    }

    private boolean fetch(String url, String userAgent, File file) {
        File part = new File(file.getPath() + ".part");
        try (InputStream in = CacheUtils.openUrl(url, userAgent); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.w(TAG, "Logo not downloaded: " + url + " (" + e.getMessage() + ")");
            part.delete();
            return false;
        }
        return part.length() > 0 && part.renameTo(file);
    }
}
