/*
 * Unit tests for ChannelParser on files written to the cache directory, using format 1 for M3U
 * text and 2 for XSPF text. They cover M3U attributes and option lines, EPG URLs gathered from
 * headers across several parses until reset, XSPF tracks, and parse return codes, asserted as 0 on
 * success, 1 for a missing file and 2 for text the XSPF reader cannot parse.
 */
package com.valsano.perfectplayer.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.model.Channel;
import com.valsano.perfectplayer.model.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChannelParserTest {
    private final ChannelParser parser = new ChannelParser();

    @Before
    public void context() {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
    }

    /**
     * The file is named by format, so parses of the same format overwrite one file; any nonzero
     * return fails the test.
     */
    private ArrayList<Channel> parse(int format, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p" + format);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Playlist p = new Playlist();
        p.url = file.getPath();
        p.format = format;
        ArrayList<Channel> channels = new ArrayList<>();
        assertEquals(0, parser.parse(p, channels, false, null));
        return channels;
    }

    @Test
    public void m3uAttributesTitleAndOptions() throws Exception {
        ArrayList<Channel> c = parse(1, "#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"a.id\" tvg-name=\"A_One\" tvg-logo=\"http://l/a.JPG?x=1\" tvg-shift=\"-1.6\" group-title=\"News, World\" radio=\"true\" catchup=\"append\" catchup-source=\"?utc={utc}\" catchup-days=\"5\",A, the first\n"
                + "#EXTGRP:Ignored\n#EXTVLCOPT:http-user-agent=Agent/2\nhttp://s/a\n"
                + "#EXTINF:0 tvg-logo=\"b.png\",B\n#EXTGRP:Grouped\nhttp://s/b\n"
                + "http://s/bare\n");
        assertEquals(3, c.size());
        Channel a = c.get(0);
        assertEquals("A, the first", a.name);
        assertEquals("a.id", a.tvgId);
        assertEquals("A_One", a.tvgName);
        // A tvg-shift of -1.6 is stored as -2.
        assertEquals(-2, a.tvgShift);
        // Commas inside quoted values stay, and the title keeps its comma because the name starts
        // after the attributes.
        assertEquals("News, World", a.groupTitle);
        // The #EXTGRP line is ignored here since group-title is set, and the #EXTVLCOPT user agent
        // is applied to this channel.
        assertEquals(true, a.radio);
        assertEquals("Agent/2", a.userAgent);
        assertEquals("http://l/a.JPG?x=1", a.logoUrl);
        // The logo file name comes from the channel name with comma and spaces turned into
        // underscores, plus the URL's extension lowercased without its query.
        assertEquals("A__the_first.jpg", a.logo);
        assertEquals("append", a.catchup.getType());
        assertEquals(5, a.catchup.duration);
        // Append catchup adds the source with {utc} replaced by the start in seconds: 3600000 ms
        // gives utc=3600.
        assertEquals("http://s/a?utc=3600", a.catchup.buildUrl(a.url, 3600000, 0));
        // Without group-title, #EXTGRP sets the group; a relative logo is kept as logo with no
        // logoUrl.
        assertEquals("Grouped", c.get(1).groupTitle);
        assertEquals("b.png", c.get(1).logo);
        assertNull(c.get(1).logoUrl);
        // A bare URL line with no #EXTINF still becomes a channel named after its URL.
        assertEquals("http://s/bare", c.get(2).name);
    }

    @Test
    public void headerEpgUrlsAreCollectedAcrossPlaylistsUntilReset() throws Exception {
        parse(1, "#EXTM3U url-tvg=\"http://e/1.xml, http://e/2.xml.gz\"\n");
        parse(1, "#EXTM3U x-tvg-url=\"http://e/2.xml.gz,http://e/3.zip\"\n");
        // url-tvg and x-tvg-url lists are split on commas and trimmed; the repeated 2.xml.gz
        // appears once, in first-seen order.
        assertEquals(Arrays.asList("http://e/1.xml", "http://e/2.xml.gz", "http://e/3.zip"), parser.getEpgUrls());
        parser.reset();
        // After reset the list is null, not empty.
        assertNull(parser.getEpgUrls());
    }

    @Test
    public void xspfTracksAndUnreadablePlaylists() throws Exception {
        ArrayList<Channel> c = parse(2, "<?xml version=\"1.0\"?><playlist><trackList>"
                + "<track><location>http://s/x</location><title>X</title><image>http://l/x.png</image></track>"
                + "<track><location>http://s/y</location></track></trackList></playlist>");
        assertEquals(2, c.size());
        assertEquals("X", c.get(0).name);
        assertEquals("http://l/x.png", c.get(0).logoUrl);
        // A track without a title is named after its location.
        assertEquals("http://s/y", c.get(1).name);

        Playlist missing = new Playlist();
        missing.url = "/no/such/file.m3u";
        // Format is left at its default for a missing file, and the return is 1.
        assertEquals(1, parser.parse(missing, new ArrayList<>(), false, null));
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken");
        Files.write(text.toPath(), "#EXTM3U\n<track>".getBytes(StandardCharsets.UTF_8));
        Playlist broken = new Playlist();
        broken.url = text.getPath();
        broken.format = 2;
        // M3U text read as format 2 gives return code 2.
        assertEquals(2, parser.parse(broken, new ArrayList<>(), false, null));
    }
}
