/*
 * Covers logo download and naming from a served playlist, the hint shown for a logos folder the
 * app may not write, and the branches of the thread's private applyLogos together with the
 * CacheUtils.getLogosDir fallbacks. The first test runs the whole app against LocalHttp. The
 * second plants channel lists into the thread by reflection and calls applyLogos directly.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import com.eagleiv.yb.R;
import com.valsano.perfectplayer.model.Channel;
import com.valsano.perfectplayer.util.CacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogosTest {
    @Test
    public void servedLogosAreStoredOnceMissingOneLeavesNoNameRestrictedFolderGivesHint() throws Exception {
        LocalHttp http = new LocalHttp();
        http.files.put("/a.png", new byte[]{1, 2, 3});
        http.files.put("/b.jpg", new byte[]{4, 5});
        // The third logo URL is not in the server's map, so its request gets 404.
        http.put("/list.m3u", "#EXTM3U\n#EXTINF:-1 tvg-logo=\"" + http.url("/a.png") + "\",Chan A\nhttp://s/a\n"
                + "#EXTINF:-1 tvg-logo=\"" + http.url("/b.jpg") + "\",Chan B\nhttp://s/b\n"
                + "#EXTINF:-1 tvg-logo=\"" + http.url("/gone.png") + "\",Chan C\nhttp://s/c\n");
        AppHarness.prefs().edit().putString("pref_key_playlist_1", http.url("/list.m3u") + ";m3u;L;0")
                .putString("pref_key_user_agent", "LogoTest/1").commit();
        AppHarness app = new AppHarness().start();
        assertTrue(app.idle(30000));
        File logos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logos");
        // Each logo is stored under the channel name with spaces turned to underscores, plus the
        // URL's extension: Chan A with a.png gives Chan_A.png. The file sizes match the served
        // bytes.
        assertEquals(3, new File(logos, "Chan_A.png").length());
        assertEquals(2, new File(logos, "Chan_B.jpg").length());
        ArrayList<Channel> shown = app.activity.view.channels;
        assertEquals("Chan_A.png", shown.get(0).logo);
        // The failed download leaves the channel with no logo name.
        assertNull(shown.get(2).logo);
        // The logo request carried the User-Agent set in the preferences.
        assertTrue(http.requests.contains("/a.png LogoTest/1"));

        app.activity.thread.reload(true, false, false, false);
        assertTrue(app.idle(30000));
        // After a reload each logo has still been requested only once, so the stored files are
        // reused.
        assertEquals(1, http.count("/a.png"));
        assertEquals(1, http.count("/b.jpg"));
        assertEquals("Chan_B.jpg", app.activity.view.channels.get(1).logo);

        String shared = new File(Environment.getExternalStorageDirectory(), "Movies/logos").getPath();
        // A folder on shared external storage outside the app's own folders makes isRestrictedPath
        // true, and the reload ends in the hint dialog.
        AppHarness.prefs().edit().putString("pref_key_logos_dir", shared).commit();
        app.activity.thread.reload(true, false, false, false);
        assertTrue(AppHarness.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getString(R.string.text_logos_dir_restricted),
                ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
        app.stop();
        http.stop();
    }

    private static Channel channel(String name, String logo, String logoUrl) {
        Channel c = new Channel();
        c.name = name;
        c.logo = logo;
        c.logoUrl = logoUrl;
        return c;
    }

    /**
     * Puts the list into the private loadedChannels, runs the private applyLogos with the two
     * flags, then clears the field again.
     */
    private static void applyLogos(AppHarness app, ArrayList<Channel> channels, boolean canDownload, boolean canReplace) throws Exception {
        Field loaded = PlaylistUpdateThread.class.getDeclaredField("loadedChannels");
        loaded.setAccessible(true);
        loaded.set(app.activity.thread, channels);
        Method m = PlaylistUpdateThread.class.getDeclaredMethod("applyLogos", boolean.class, boolean.class);
        m.setAccessible(true);
        m.invoke(app.activity.thread, canDownload, canReplace);
        loaded.set(app.activity.thread, null);
    }

    @Test
    public void applyLogosBranchesAndLogosFolderFallbacks() throws Exception {
        AppHarness app = new AppHarness().start();
        assertTrue(app.idle(20000));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // With no preference set, the folder is logos in the app's files.
        assertEquals(new File(files, "logos").getPath(), CacheUtils.getLogosDir());
        File own = new File(files, "mine");
        AppHarness.prefs().edit().putString("pref_key_logos_dir", own.getPath()).commit();
        assertEquals(own.getPath(), CacheUtils.getLogosDir());
        // getLogosDir created the missing folder.
        assertTrue(own.isDirectory());
        new File(own, "Cached_One.png").createNewFile();
        new File(own, "Here.png").createNewFile();
        com.valsano.perfectplayer.logos.LogoUtils.register("Replaced", "http://l/r.png");

        Channel byName = channel("Cached One", null, null);
        Channel dropped = channel("Lost", "lost.png", null);
        Channel keptNoDownload = channel("Lost Too", "lost2.png", null);
        Channel replaced = channel("Replaced", "Here.png", "http://l/r.png");
        // Traced. Cached One has no logo but Cached_One.png sits in the folder, so that file is
        // taken. lost.png is not in the folder, so it is dropped. Replaced is registered with the
        // same URL as its logoUrl, so Here.png moves to oldLogo and replaceLogo is set. Lost Too
        // runs with both flags off and keeps lost2.png.
        applyLogos(app, new ArrayList<>(Arrays.asList(byName, dropped, replaced)), true, true);
        applyLogos(app, new ArrayList<>(Arrays.asList(keptNoDownload)), false, false);
        assertEquals("Cached_One.png", byName.logo);
        assertNull(dropped.logo);
        assertEquals("lost2.png", keptNoDownload.logo);
        assertNull(replaced.logo);
        assertEquals("Here.png", replaced.oldLogo);
        assertTrue(replaced.replaceLogo);

        File file = new File(files, "plain");
        file.createNewFile();
        // A folder below a plain file can neither exist nor be made, so getLogosDir returns null.
        AppHarness.prefs().edit().putString("pref_key_logos_dir", new File(file, "logos").getPath()).commit();
        assertNull(CacheUtils.getLogosDir());
        // own is inside the app's files, not on external storage, so it is not restricted.
        assertFalse(CacheUtils.isRestrictedPath(own.getPath()));
        app.stop();
    }
}
