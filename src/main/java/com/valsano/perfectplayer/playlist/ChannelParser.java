/*
 * Turns one playlist's content into Channel objects appended to the caller's list, reading M3U
 * line by line or XSPF with an XML pull parser, as the playlist's format selects. parse opens the
 * source, dispatches to the reader and maps failures to result codes. Both readers hand each
 * finished channel to add, which fills in a missing name, links the playlist and resolves the
 * logo. The epgUrls list is the only state kept between calls: M3U headers add to it, reset clears
 * it and getEpgUrls exposes it.
 */
package com.valsano.perfectplayer.playlist;

import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.catchup.CatchupBuilder;
import com.valsano.perfectplayer.logos.LogoUtils;
import com.valsano.perfectplayer.model.Channel;
import com.valsano.perfectplayer.model.Playlist;
import com.valsano.perfectplayer.util.CacheUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads M3U (format 1) and XSPF (format 2) playlists into channels. The EPG URLs named in M3U
 * headers are collected across parse() calls until reset().
 */
public class ChannelParser {
    private static final String TAG = ChannelParser.class.getSimpleName();
    /**
     * Matches only double-quoted key="value" pairs; an unquoted value such as tvg-shift=2 is not
     * picked up.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");
    /**
     * Created lazily by addEpgUrls, so it stays null until some header names a URL.
     */
    private ArrayList<String> epgUrls = null;

    public void reset() {
        epgUrls = null;
    }

    /**
     * Null when no header named an EPG URL.
     */
    public ArrayList<String> getEpgUrls() {
        return epgUrls;
    }

    /**
     * Reads the playlist's cache file (fromCache, or a remote URL that PlaylistChecker downloaded)
     * or its local file. Returns 0 on success, 1 when there was nothing to read, 2 on a read or
     * format error.
     */
    public int parse(Playlist p, ArrayList<Channel> channels, boolean fromCache, PlaylistUpdateThread thread) {
        InputStream in;
        try {
            // Remote playlists are never fetched here; they are read from the cache file that a
            // prior download wrote, and local paths are opened directly unless fromCache is set.
            if (fromCache || !CacheUtils.isLocalFile(p.url)) {
                // A playlist with no cache name or no cache file yet yields 1, the same code as an
                // unreadable source, not an error.
                if (p.cacheName == null || !MainActivity.appContext.getFileStreamPath(p.cacheName).isFile()) {
                    return 1;
                }
                in = MainActivity.appContext.openFileInput(p.cacheName);
            } else {
                in = CacheUtils.openUrl(p.url, null);
            }
        } catch (IOException e) {
            Log.w(TAG, "Playlist not readable: " + e.getMessage());
            return 1;
        }
        try {
            if (p.format == 2) {
                parseXspf(p, in, channels);
            } else {
                parseM3u(p, in, channels);
            }
            return 0;
        } catch (Exception e) {
            Log.w(TAG, "Playlist not parsed: " + e.getMessage());
            return 2;
        } finally {
            // The stream is closed whichever way parsing ends; a failure to close is ignored.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void addEpgUrls(String value) {
        // Example: "a.xml, b.xml,,a.xml" adds a.xml and b.xml once each; blank pieces and repeats
        // are skipped, and first-seen order is kept.
        for (String url : value.split(",")) {
            url = url.trim();
            if (url.length() > 0) {
                if (epgUrls == null) {
                    epgUrls = new ArrayList<>();
                }
                if (!epgUrls.contains(url)) {
                    epgUrls.add(url);
                }
            }
        }
    }

    static HashMap<String, String> attributes(String line) {
        HashMap<String, String> map = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(line);
        while (m.find()) {
            // Keys are lowercased, so TVG-ID and tvg-id are the same key; when a key repeats, the
            // last value wins.
            map.put(m.group(1).toLowerCase(), m.group(2));
        }
        return map;
    }

    /**
     * The title after the first comma that is not inside quotes.
     */
    static String title(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Commas inside quotes are skipped: for #EXTINF:-1 tvg-name="A, B",News the result is
            // "News". With no comma outside quotes the result is null.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                return line.substring(i + 1).trim();
            }
        }
        return null;
    }

    private void parseM3u(Playlist p, InputStream in, ArrayList<Channel> channels) throws IOException {
        // Always decoded as UTF-8.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Channel channel = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // Strips a byte-order mark anywhere in the line, which otherwise would stop the first
            // line from matching #EXTM3U.
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXTM3U")) {
                HashMap<String, String> a = attributes(line);
                for (String key : new String[]{"url-tvg", "x-tvg-url"}) {
                    if (a.containsKey(key)) {
                        addEpgUrls(a.get(key));
                    }
                }
            } else if (line.startsWith("#EXTINF:")) {
                // Starts a fresh channel; a pending channel whose URL line never came is dropped.
                channel = new Channel();
                HashMap<String, String> a = attributes(line);
                channel.name = title(line);
                channel.tvgId = a.get("tvg-id");
                channel.tvgName = a.get("tvg-name");
                channel.tvgLogo = a.get("tvg-logo");
                channel.groupTitle = a.get("group-title");
                channel.radio = "true".equalsIgnoreCase(a.get("radio"));
                try {
                    // The shift is rounded to whole hours: "1.5" gives 2, "-1.5" gives -1; a value
                    // that is not a number gives 0.
                    channel.tvgShift = a.containsKey("tvg-shift") ? Math.round(Float.parseFloat(a.get("tvg-shift"))) : 0;
                } catch (NumberFormatException e) {
                    channel.tvgShift = 0;
                }
                // "catchup" takes precedence over "catchup-type"; catchup-days that are missing or
                // not an integer give a duration of 0.
                String catchup = a.containsKey("catchup") ? a.get("catchup") : a.get("catchup-type");
                if (catchup != null && catchup.length() > 0) {
                    CatchupBuilder builder = new CatchupBuilder(catchup);
                    builder.source = a.get("catchup-source");
                    try {
                        builder.duration = a.containsKey("catchup-days") ? Integer.parseInt(a.get("catchup-days").trim()) : 0;
                    } catch (NumberFormatException e) {
                        builder.duration = 0;
                    }
                    channel.catchup = builder.build();
                }
            } else if (line.startsWith("#EXTGRP:")) {
                if (channel != null && channel.groupTitle == null) {
                    // Used only when the #EXTINF line had no group-title; 8 is the length of
                    // "#EXTGRP:".
                    channel.groupTitle = line.substring(8).trim();
                }
            } else if (line.startsWith("#EXTVLCOPT:http-user-agent=")) {
                if (channel != null) {
                    // 27 is the length of "#EXTVLCOPT:http-user-agent=", so only the agent text
                    // remains.
                    channel.userAgent = line.substring(27).trim();
                }
            } else if (!line.startsWith("#")) {
                // A URL line with no #EXTINF before it still becomes a channel, named after its
                // URL in add.
                if (channel == null) {
                    channel = new Channel();
                }
                channel.url = line;
                add(p, channel, channel.tvgLogo, channels);
                // Cleared so that tags after this URL cannot change the channel already added.
                channel = null;
            }
        }
    }

    private void parseXspf(Playlist p, InputStream in, ArrayList<Channel> channels) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        Channel channel = null;
        String image = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("track".equals(tag)) {
                    channel = new Channel();
                    // image is reset for each track so that a track without an image gets no logo
                    // from the previous one.
                    image = null;
                } else if (channel != null && "location".equals(tag)) {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the loop's next() goes on from there.
                    channel.url = parser.nextText().trim();
                } else if (channel != null && "title".equals(tag)) {
                    channel.name = parser.nextText().trim();
                } else if (channel != null && "image".equals(tag)) {
                    image = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && "track".equals(parser.getName()) && channel != null) {
                add(p, channel, image, channels);
                channel = null;
            }
        }
    }

    /**
     * A channel without a name takes its URL as name. An http(s) logo becomes logoUrl with a file
     * name made from the channel name; any other logo value is already a file name in the logos
     * folder (as the IPTV data server gives it).
     */
    private void add(Playlist p, Channel channel, String logo, ArrayList<Channel> channels) {
        if (channel.name == null || channel.name.isEmpty()) {
            channel.name = channel.url;
        }
        channel.playlist = p;
        channel.tvgLogo = logo;
        if (logo != null && logo.length() > 0) {
            if (logo.startsWith("http://") || logo.startsWith("https://")) {
                channel.logoUrl = logo;
                channel.logo = LogoUtils.fileName(channel.name, logo);
                LogoUtils.register(channel.name, logo);
            } else {
                channel.logo = logo;
            }
        }
        channels.add(channel);
    }
}
