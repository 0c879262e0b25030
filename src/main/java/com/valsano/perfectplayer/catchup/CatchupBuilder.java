package com.valsano.perfectplayer.catchup;

/**
 * Collects a channel's catchup attributes; build() makes the Catchup.
 */
public class CatchupBuilder {
    private final String type;
    public String source = null;
    public int duration = 0;

    public CatchupBuilder(String type) {
        this.type = type;
    }

    public Catchup build() {
        return new Catchup(type, source, duration);
    }
}
