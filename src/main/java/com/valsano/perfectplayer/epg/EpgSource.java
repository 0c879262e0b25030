package com.valsano.perfectplayer.epg;

/**
 * One row of the EPG source table. index is the settings slot (1, 2, ...) or -1 for the IPTV data
 * server's EPG; format is 1 for XMLTV (plain or gzip) and 2 for a zip holding it.
 */
public class EpgSource {
    public long id = 0;
    public int index = 0;
    public String code = null;
    public String url = null;
    public int format = 1;
    public int type = 1;
    public boolean changed = false;
    public String cacheName = null;

    /**
     * The cache file name in the app's files.
     */
    public String getUrl() {
        return cacheName;
    }
}
