/*
 * Starts MainActivity under Robolectric and drives the main looper by hand, so tests can wait on
 * state that the playlist thread produces. start builds the activity through its full setup. pump
 * and idle poll a condition while running the tasks queued on the main thread. stop ends the
 * activity lifecycle and then waits for that thread to finish.
 */
package com.valsano.perfectplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Runs MainActivity as the program starts it, with the main looper turning while its thread works.
 */
public class AppHarness {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public static SharedPreferences prefs() {
        // These are the same default preferences the app reads, so values committed here before
        // start are what it sees on its first read.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public AppHarness start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return this;
    }

    /**
     * Turns the main looper until the condition holds; false after timeoutMs.
     */
    public static boolean pump(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs every task posted to the main looper so far; without this, work the background
            // thread posts would never run and the condition could stay false.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Gives the background thread time to work between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Waits until the playlist thread has finished its current pass and is idle.
     */
    public boolean idle(long timeoutMs) {
        // Ready means the playlist database exists and the thread reports no pending work.
        return pump(() -> PlaylistUpdateThread.playlistDb != null && !activity.thread.hasPendingWork(), timeoutMs);
    }

    public void stop() throws InterruptedException {
        // Taken before the lifecycle ends, so the wait below still has the thread.
        PlaylistUpdateThread thread = activity.thread;
        controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 20000;
        // Waits at most 20 s. The looper is idled between 50 ms joins, so anything the thread
        // posts to the main thread while shutting down still runs.
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(50);
        }
        // Runs what the thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
