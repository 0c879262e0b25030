/*
 * Checks how channels are matched to guide channels, how XMLTV times are read, and that a broken
 * guide leaves the stored programmes in place. Each test runs on a freshly started, idle app and
 * writes straight into the EPG database through small builders.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.epg.ChannelStore;
import com.valsano.perfectplayer.epg.EpgCustom;
import com.valsano.perfectplayer.epg.EpgCustomStore;
import com.valsano.perfectplayer.epg.EpgFlag;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.epg.EpgUpdater;
import com.valsano.perfectplayer.model.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EpgRulesTest {
    private AppHarness app;

    /**
     * A fresh app for each test, waited on until idle so the EPG database exists.
     */
    @Before
    public void start() {
        app = new AppHarness().start();
        assertTrue(app.idle(20000));
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private static EpgSource source(int index, String url) {
        EpgSource s = new EpgSource();
        s.index = index;
        s.code = Integer.toString(index);
        s.url = url;
        // The id returned by the database is what stored channels and EPG flags refer to.
        s.id = PlaylistUpdateThread.epgDb.addSource(s);
        return s;
    }

    /**
     * Arguments come in id, name pairs, and an odd count throws on the missing name. Only channels
     * are stored, with an empty programme list.
     */
    private static void store(EpgSource s, String... idsAndNames) {
        ArrayList<EpgDatabase.EpgChannel> channels = new ArrayList<>();
        for (int i = 0; i < idsAndNames.length; i += 2) {
            EpgDatabase.EpgChannel c = new EpgDatabase.EpgChannel();
            c.epgId = idsAndNames[i];
            c.name = idsAndNames[i + 1];
            channels.add(c);
        }
        PlaylistUpdateThread.epgDb.replaceProgrammes(s.id, channels, new ArrayList<>());
    }

    private static Channel channel(String name, String tvgId, String tvgName) {
        Channel c = new Channel();
        c.name = name;
        c.tvgId = tvgId;
        c.tvgName = tvgName;
        return c;
    }

    @Test
    public void customThenTvgIdThenTvgNameThenNameFirstSourceWins() {
        EpgSource one = source(1, "http://e/1");
        EpgSource two = source(2, "http://e/2");
        store(one, "a", "Alpha", "b", "Beta Channel", "c", "Gamma Two");
        store(two, "a", "Other Alpha", "d", "Delta");
        // A custom mapping for the name Alpha with the values d and 2; the fourth channel below
        // ends up on source two's d.
        EpgCustomStore.addCustom("Alpha", new EpgCustom("d", "2"));
        Channel byId = channel("X", "A", null);
        byId.tvgShift = 2;
        ArrayList<Channel> list = new ArrayList<>(Arrays.asList(byId, channel("Y", null, "Gamma_Two"),
                channel("delta", null, null), channel("ALPHA", "b", null), channel("Nothing", null, null),
                channel("Beta Channel", "zzz", "none")));
        assertEquals(5, new ChannelStore(null).matchEpg(list, false, false, true));
        // Traced per channel. tvg-id A matches a in source one despite the case, not the a in
        // source two. tvg-name Gamma_Two matches Gamma Two, and the name delta matches Delta.
        // ALPHA takes the custom mapping even though its tvg-id b exists. Nothing stays null. Beta
        // Channel falls through an unknown tvg-id and tvg-name to its name, making five matches.
        String[] expected = {"1 a", "1 c", "2 d", "2 d", null, "1 b"};
        for (int i = 0; i < expected.length; i++) {
            EpgFlag f = list.get(i).epg;
            assertEquals(expected[i], f == null ? null : (f.sourceId == one.id ? "1 " : "2 ") + f.epgId);
        }
        // The channel's tvg shift is carried onto its EPG flag.
        assertEquals(2, byId.epg.shift);

        Channel unmatchedBefore = channel("Delta", null, null);
        // With the second flag set, the same Delta that matched by name above is left unmatched.
        assertEquals(0, new ChannelStore(null).matchEpg(new ArrayList<>(Arrays.asList(unmatchedBefore)), false, true, true));
        assertNull(unmatchedBefore.epg);
        // Removes the mapping this test added.
        EpgCustomStore.removeCustom("Alpha");
    }

    @Test
    public void xmltvTimesHonourTheirOffset() throws Exception {
        // The +0100 value is 3600000 ms (one hour) before the bare one, and the -0230 value
        // 9000000 ms after it. So the offset is subtracted, and the 12-digit form, without seconds
        // or offset, is read as UTC.
        assertEquals(1704106800000L, EpgUpdater.parseTime("20240101120000 +0100"));
        assertEquals(1704110400000L, EpgUpdater.parseTime("202401011200"));
        assertEquals(1704119400000L, EpgUpdater.parseTime("20240101120000 -0230"));
    }

    @Test
    public void badXmltvKeepsTheEarlierProgrammes() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "guide.xml");
        Files.write(file.toPath(), EpgTest.xmltv("n", "News", "Now On").getBytes());
        EpgSource s = source(1, file.getPath());
        EpgUpdater updater = new EpgUpdater(app.activity.thread);
        // The first guide has a programme running now, so the update succeeds and stores it.
        assertTrue(updater.update(s));
        Files.write(file.toPath(), "<tv><programme start=\"bad\" channel=\"n\"></tv>".getBytes());
        // An unparseable start time and an unclosed programme tag make the update report failure.
        assertFalse(updater.update(s));
        EpgFlag flag = new EpgFlag();
        flag.sourceId = s.id;
        flag.epgId = "n";
        // The programme from the first update is still found for the current time.
        assertEquals("Now On", PlaylistUpdateThread.epgDb.loadProgrammes(flag, System.currentTimeMillis(), 1).get(0).title);
    }
}
