/*
 * Everything happens in one test method in a fixed order. Preferences are written before the
 * activity exists. One long pump both prints changes and measures the run time. Keys are pressed
 * only after that. The report and screenshot come last, before stop waits for the playlist thread.
 */
package com.valsano.perfectplayer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valsano.perfectplayer.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start (see README): runs the app for -Dseconds (30), with preferences set first from
 * -Dpref.KEY=VALUE ("true"/"false" as switches), then presses the keys in -Dkeys (Android key
 * names, comma separated, e.g. up, down, center, back, menu). Prints each message and the progress
 * as they change, and at the end the rows the main screen shows and what plays; -Dscreenshot=FILE.png also draws the main screen
 * (1280x720) into that file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() throws Exception {
        SharedPreferences.Editor editor = AppHarness.prefs().edit();
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            String key = e.getKey().toString();
            if (key.startsWith("pref.")) {
                String value = e.getValue().toString();
                // Only the exact strings true and false become booleans; anything else, numbers
                // included, is stored as a string. The five characters of "pref." are cut from the
                // key.
                if (value.equals("true") || value.equals("false")) {
                    editor.putBoolean(key.substring(5), Boolean.parseBoolean(value));
                } else {
                    editor.putString(key.substring(5), value);
                }
            }
        }
        // Committed synchronously before start, so the first read in the activity already sees
        // these values.
        editor.commit();
        AppHarness app = new AppHarness().start();
        AppSettings view = app.activity.view;
        long end = System.currentTimeMillis() + Long.getLong("seconds", 30) * 1000;
        // Index 0 holds the last printed message and index 1 the last progress text; it is an
        // array because the lambda can only capture effectively final locals.
        String[] last = {null, null};
        AppHarness.pump(() -> {
            // Progress 37.6 prints as 38%. Zero gives an empty string, which is never printed but
            // is still stored, so a later rise prints again.
            String progress = view.progress > 0 ? Math.round(view.progress) + "%" : "";
            if (!progress.equals(last[1]) && !progress.isEmpty()) {
                System.out.println("[progress] " + progress);
            }
            last[1] = progress;
            if (view.message != null && !view.message.equals(last[0])) {
                System.out.println("[message] " + view.message.replace("\n", " "));
                last[0] = view.message;
            }
            // The pump ends when the run time is over. Its own timeout is Long.MAX_VALUE / 2
            // because adding Long.MAX_VALUE to the current time would overflow to a negative end,
            // and the loop would not run at all.
            return System.currentTimeMillis() > end;
        }, Long.MAX_VALUE / 2);
        for (String key : System.getProperty("keys", "").split(",")) {
            if (!key.isEmpty()) {
                new RemoteStore(app.activity).buttonClick(key.trim());
                // A condition that is never true turns this into a 300 ms wait with the looper
                // running, which lets the key take effect.
                AppHarness.pump(() -> false, 300);
                // The selected index is printed one-based.
                System.out.println("[key] " + key + " -> selected row " + (view.selected + 1));
            }
        }
        System.out.println("[rows] " + view.groupRows.size() + " groups, " + view.items.size() + " channels"
                + (view.openGroup != null ? " of group " + view.openGroup : ""));
        for (int i = 0; i < view.rowCount(); i++) {
            // Group rows come first and channels after them: with 2 group rows, row 3 is items[1].
            Channel c = i < view.groupRows.size() ? null : view.items.get(i - view.groupRows.size());
            System.out.println((i == view.selected ? "> " : "  ") + view.rowText(i)
                    + (c != null && c.groupTitle != null ? "   [" + c.groupTitle + "]" : "")
                    + (c != null && c.logo != null ? "   logo " + c.logo : ""));
        }
        // Reported when the video view is playing or merely has a URI set.
        if (app.activity.videoView.isPlaying() || org.robolectric.Shadows.shadowOf(app.activity.videoView).getVideoURIString() != null) {
            System.out.println("[playing] " + org.robolectric.Shadows.shadowOf(app.activity.videoView).getVideoURIString());
        }
        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            // Measuring and laying out at exactly 1280x720 gives the view that size for the
            // drawing, whatever size it had on screen.
            view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1280, 720);
            Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[screenshot] " + screenshot);
        }
        app.stop();
    }
}
