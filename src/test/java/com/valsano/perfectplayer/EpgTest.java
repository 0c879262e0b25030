/*
 * Checks EPG from a playlist header and from a second guide added through the settings screen, and
 * that a guide channel picked by hand survives a restart. Helpers build XMLTV text with a
 * programme around the present and pack it as gzip or zip. A LocalHttp server serves the files,
 * and the app is driven through keys, the real preference dialog and the assign picker.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    /**
     * Arguments come in triples of id, display name and title; channels are written first, then
     * one programme per channel. Each programme runs from an hour before to an hour after the call
     * and is written in UTC with a +0000 offset, so it is on air whenever the test looks.
     */
    static String xmltv(String... channels) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String start = f.format(new Date(System.currentTimeMillis() - 3600000));
        String stop = f.format(new Date(System.currentTimeMillis() + 3600000));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (int i = 0; i < channels.length; i += 3) {
            b.append("<channel id=\"").append(channels[i]).append("\"><display-name>").append(channels[i + 1]).append("</display-name></channel>\n");
        }
        for (int i = 0; i < channels.length; i += 3) {
            b.append("<programme start=\"").append(start).append("\" stop=\"").append(stop).append("\" channel=\"")
                    .append(channels[i]).append("\"><title>").append(channels[i + 2]).append("</title></programme>\n");
        }
        return b.append("</tv>\n").toString();
    }

    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static byte[] zip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // A single entry named guide.xml; closing the stream finishes the entry and the
            // archive.
            zip.putNextEntry(new ZipEntry("guide.xml"));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static String rows(AppSettings view) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < view.channels.size(); i++) {
            b.append(view.rowText(i)).append('|');
        }
        return b.toString();
    }

    @Test
    public void headerAndZipSourcesMatchChannelsAndAssignedMappingWinsAfterRestart() throws Exception {
        LocalHttp http = new LocalHttp();
        http.files.put("/guide.xml.gz", gzip(xmltv("news.one", "News One HD", "Morning News",
                "sport.two", "Sport Two", "Live Football", "world", "World Report", "World Today")));
        http.files.put("/films.zip", zip(xmltv("film", "Film Club", "Classic Night")));
        // url-tvg in the header points at the gzip guide. The four entries link by tvg-id in a
        // different case, by tvg-name with an underscore, by name in a different case, and not at
        // all.
        http.put("/list.m3u", "#EXTM3U url-tvg=\"" + http.url("/guide.xml.gz") + "\"\n"
                + "#EXTINF:-1 tvg-id=\"NEWS.ONE\",News One\nhttp://s/1\n"
                + "#EXTINF:-1 tvg-name=\"Sport_Two\",Sport 2\nhttp://s/2\n"
                + "#EXTINF:-1,world report\nhttp://s/3\n"
                + "#EXTINF:-1,Film Club\nhttp://s/4\n");
        AppHarness.prefs().edit().putString("pref_key_playlist_1", http.url("/list.m3u") + ";m3u;L;0").commit();
        AppHarness app = new AppHarness().start();
        AppSettings view = app.activity.view;
        // The count in the message follows what the guides hold: three here, and four once the zip
        // guide is added.
        assertTrue(AppHarness.pump(() -> view.message != null && view.message.contains("EPG downloaded (3)"), 30000));
        assertEquals("1. News One  Morning News|2. Sport 2  Live Football|3. world report  World Today|4. Film Club|", rows(view));

        app.activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        // Menu opens the settings; the wait lasts until that fragment is attached.
        AppHarness.pump(() -> app.activity.getSettings().isAdded(), 5000);
        EditTextPreference slot = (EditTextPreference) app.activity.getSettings().findPreference("pref_key_epg_2");
        // showDialog is protected on DialogPreference, so reflection calls it to open the real
        // dialog. The text and the OK button then go through the preference as a user's input
        // would.
        Method show = DialogPreference.class.getDeclaredMethod("showDialog", Bundle.class);
        show.setAccessible(true);
        show.invoke(slot, (Bundle) null);
        slot.getEditText().setText(http.url("/films.zip"));
        ((AlertDialog) slot.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.pump(() -> false, 300);
        // Back closes the settings, after which the new guide is loaded.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(AppHarness.pump(() -> view.message != null && view.message.contains("EPG downloaded (4)"), 30000));
        assertTrue(rows(view).contains("4. Film Club  Classic Night|"));

        AppHarness.prefs().edit().putBoolean("pref_key_epgs_assign_mode", true).commit();
        // With assign mode on, center on the selected row opens the picker; item 3 is the World
        // Report guide channel shown with its id.
        app.activity.handleKey(KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("World Report (world)", picker.getItems()[3].toString());
        picker.clickOnItem(3);
        // Assign mode is turned off again before the shutdown.
        AppHarness.prefs().edit().putBoolean("pref_key_epgs_assign_mode", false).commit();
        app.stop();

        AppHarness again = new AppHarness().start();
        // After the restart, row 1 shows World Today from the hand-picked guide channel instead of
        // its own Morning News.
        assertTrue(AppHarness.pump(() -> rows(again.activity.view).startsWith("1. News One  World Today|"), 30000));
        again.stop();
        http.stop();
    }
}
