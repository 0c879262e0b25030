package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.PlaylistUpdateThread;

public class EpgMatcher {
    /**
     * A source loaded longer ago than this is loaded again.
     */
    private static final long MAX_AGE = 12 * 3600000L;
    private final PlaylistUpdateThread thread;

    public EpgMatcher(PlaylistUpdateThread thread) {
        this.thread = thread;
    }

    /**
     * Must s be loaded now? Yes when it changed or nothing was ever stored for it; else, unless
     * skip, when what is stored is stale.
     */
    public boolean match(EpgSource s, boolean skip) {
        if (s.changed) {
            return true;
        }
        long loaded = PlaylistUpdateThread.epgDb.getLoadedTime(s.id);
        return loaded == 0 || (!skip && System.currentTimeMillis() - loaded > MAX_AGE);
    }
}
