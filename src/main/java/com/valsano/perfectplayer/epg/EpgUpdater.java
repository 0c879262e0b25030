/*
 * Brings one EPG source's XMLTV into the database. update opens the stream, a cache file for the
 * server source and the URL for the others, and load sniffs gzip. parse fills channel and
 * programme lists in memory with a pull parser, and replaceProgrammes then stores them in one
 * transaction. Any failure before that store returns false and leaves the earlier data in place.
 * parseTime turns XMLTV timestamps into epoch ms.
 */
package com.valsano.perfectplayer.epg;

import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.util.CacheUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Loads XMLTV, plain or gzip, into the EPG database for one source, replacing what it held.
 */
public class EpgUpdater {
    private static final String TAG = EpgUpdater.class.getSimpleName();
    private final PlaylistUpdateThread thread;

    public EpgUpdater(PlaylistUpdateThread thread) {
        this.thread = thread;
    }

    /**
     * Reads the source's URL (http(s) or local file) or, for the server's source, its cache file.
     * False when nothing could be stored; the earlier programmes then stay.
     */
    public boolean update(EpgSource s) {
        // Index -1 reads the file named by getUrl() (cacheName) from app storage; any other index
        // goes through CacheUtils.openUrl.
        try (InputStream in = s.index == -1 ? MainActivity.appContext.openFileInput(s.getUrl()) : CacheUtils.openUrl(s.url, null)) {
            return load(s, in);
        } catch (IOException e) {
            Log.w(TAG, "EPG not read: " + s.url + " (" + e.getMessage() + ")");
            return false;
        }
    }

    boolean load(EpgSource s, InputStream raw) {
        try {
            InputStream in = new BufferedInputStream(raw);
            // mark(2) lets the two peeked bytes be read again after reset. 0x1f 0x8b is the gzip
            // magic number; when the first byte differs, the second is not read.
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            if (gzip) {
                in = new GZIPInputStream(in);
            }
            ArrayList<EpgDatabase.EpgChannel> channels = new ArrayList<>();
            ArrayList<EpgDatabase.Programme> programmes = new ArrayList<>();
            // The whole document is held in the two lists before anything is written.
            parse(in, channels, programmes);
            PlaylistUpdateThread.epgDb.replaceProgrammes(s.id, channels, programmes);
            // Cleared only after a successful store, so a changed source that failed to load stays
            // marked and EpgMatcher.match loads it again.
            s.changed = false;
            CacheUtils.setProgress(100.0f, true, thread);
            thread.notifyEpgUpdated();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "EPG not loaded: " + s.url + " (" + e + ")");
            return false;
        }
    }

    private void parse(InputStream in, ArrayList<EpgDatabase.EpgChannel> channels, ArrayList<EpgDatabase.Programme> programmes) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        // Keys are channel id and name joined by "\n"; a display name repeated under the same
        // channel id is stored once.
        HashMap<String, Boolean> names = new HashMap<>();
        String channelId = null;
        EpgDatabase.Programme programme = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("channel".equals(tag)) {
                    // Later display-name tags count only while this is set, that is, inside a
                    // channel element.
                    channelId = parser.getAttributeValue(null, "id");
                } else if ("display-name".equals(tag) && channelId != null) {
                    // nextText leaves the parser on the closing tag, so the loop's next()
                    // continues after it.
                    String name = parser.nextText().trim();
                    if (names.put(channelId + "\n" + name, Boolean.TRUE) == null) {
                        EpgDatabase.EpgChannel c = new EpgDatabase.EpgChannel();
                        c.epgId = channelId;
                        c.name = name;
                        channels.add(c);
                    }
                } else if ("programme".equals(tag)) {
                    programme = new EpgDatabase.Programme();
                    // A programme without a channel attribute is still parsed, but it is discarded
                    // at its end tag.
                    programme.epgId = parser.getAttributeValue(null, "channel");
                    programme.start = parseTime(parser.getAttributeValue(null, "start"));
                    String stop = parser.getAttributeValue(null, "stop");
                    // Without stop, the programme has zero length, and loadProgrammes' stop>time
                    // drops it once time reaches its start.
                    programme.stop = stop == null ? programme.start : parseTime(stop);
                } else if (programme != null && "title".equals(tag) && programme.title == null) {
                    programme.title = parser.nextText().trim();
                } else if (programme != null && "category".equals(tag) && programme.category == null) {
                    programme.category = parser.nextText().trim();
                } else if (programme != null && "desc".equals(tag) && programme.description == null) {
                    programme.description = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG) {
                // Clearing the id here keeps a display-name outside any channel element from being
                // taken.
                if ("channel".equals(parser.getName())) {
                    channelId = null;
                } else if ("programme".equals(parser.getName()) && programme != null) {
                    if (programme.epgId != null) {
                        programmes.add(programme);
                    }
                    programme = null;
                }
            }
        }
    }

    /**
     * XMLTV time "yyyyMMddHHmmss +hhmm" in ms; without an offset the time is UTC, and a shorter
     * date part is read as far as it goes (at least yyyyMMddHHmm).
     */
    public static long parseTime(String value) throws ParseException {
        String v = value.trim();
        String zone = "+0000";
        int space = v.indexOf(' ');
        // Only a space after the first character splits off the offset. With a "+0100" suffix, the
        // instant is one hour earlier than the same digits read as UTC.
        if (space > 0) {
            zone = v.substring(space + 1).trim();
            v = v.substring(0, space);
        }
        // A 12-digit yyyyMMddHHmm value gains "00" as its seconds.
        while (v.length() < 14) {
            v = v + "0";
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing throws ParseException for out-of-range fields such as month 13, instead
        // of rolling them over.
        f.setLenient(false);
        // substring(0, 14) drops anything between the 14th digit and the space.
        return f.parse(v.substring(0, 14) + zone).getTime();
    }
}
