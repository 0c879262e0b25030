package com.valsano.perfectplayer.model;

import android.text.TextUtils;

/**
 * One playlist row of the playlist table. number is the slot (1, 2, ...) or -1 for the IPTV data
 * server's playlist; format is 1 for M3U and 2 for XSPF. cacheName, encoding and updated live only
 * while the app runs.
 */
public class Playlist {
    public long id = 0;
    public int number = 0;
    public String url = null;
    public String name = null;
    public int format = 1;
    public boolean vod = false;
    public boolean checked = true;
    public String cacheName = null;
    public String encoding = null;
    public boolean updated = false;

    /**
     * The cache file name in the app's files when cached is true, else the playlist's own URL.
     */
    public String getUrl(boolean cached) {
        return cached ? cacheName : url;
    }

    /**
     * Compares the stored fields only, so an edit that changes nothing is recognised.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) o;
        return id == p.id && number == p.number && format == p.format && vod == p.vod
                && checked == p.checked && TextUtils.equals(url, p.url) && TextUtils.equals(name, p.name);
    }

    @Override
    public int hashCode() {
        return (int) id * 31 + number;
    }
}
