package com.valsano.perfectplayer.catchup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Archive (catchup) settings of a channel: the playlist's catchup type, its URL template (source)
 * and how many days back the archive reaches (duration).
 */
public class Catchup {
    private final String type;
    public final String source;
    public final int duration;

    Catchup(String type, String source, int duration) {
        this.type = type;
        this.source = source;
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    /**
     * The URL that plays the archive of channelUrl from start (ms) for length (ms). "append" adds
     * the filled source to the channel URL, "shift" adds utc/lutc parameters, any other type with a
     * source fills the source as the whole URL. Placeholders: {utc} {start} {lutc} {now}
     * {timestamp} {duration} {offset} and {Y} {m} {d} {H} {M} {S} of the start in UTC.
     */
    public String buildUrl(String channelUrl, long start, long length) {
        if ("shift".equals(type) || source == null || source.isEmpty()) {
            return channelUrl + (channelUrl.contains("?") ? "&" : "?") + fill("utc={utc}&lutc={lutc}", start, length);
        }
        return "append".equals(type) ? channelUrl + fill(source, start, length) : fill(source, start, length);
    }

    private static String fill(String template, long start, long length) {
        long now = System.currentTimeMillis() / 1000;
        long utc = start / 1000;
        SimpleDateFormat f = new SimpleDateFormat("yyyy MM dd HH mm ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[] d = f.format(new Date(start)).split(" ");
        return template.replace("${start}", Long.toString(utc)).replace("{utc}", Long.toString(utc))
                .replace("{start}", Long.toString(utc)).replace("{lutc}", Long.toString(now))
                .replace("{now}", Long.toString(now)).replace("{timestamp}", Long.toString(now))
                .replace("{duration}", Long.toString(length / 1000))
                .replace("{offset}", Long.toString(now - utc))
                .replace("{Y}", d[0]).replace("{m}", d[1]).replace("{d}", d[2])
                .replace("{H}", d[3]).replace("{M}", d[4]).replace("{S}", d[5]);
    }
}
