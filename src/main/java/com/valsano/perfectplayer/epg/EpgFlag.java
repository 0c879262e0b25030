package com.valsano.perfectplayer.epg;

/**
 * Marks a channel as matched to an EPG channel: the source row id, the EPG channel id in it and the
 * channel's tvg-shift in hours. A flag read back from the channel table carries only the fact.
 */
public class EpgFlag {
    public long sourceId = 0;
    public String epgId = null;
    public int shift = 0;

    public EpgFlag() {
    }

    EpgFlag(long sourceId, String epgId, int shift) {
        this.sourceId = sourceId;
        this.epgId = epgId;
        this.shift = shift;
    }
}
