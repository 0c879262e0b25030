/*
 * Stand-in for the usage statistics service, which is not rebuilt here: report() sends nothing
 * and only notes in the log that the daily start would have been counted.
 */
package com.valsano.perfectplayer;

import android.util.Log;

public class StatsReporter {
    public static void report() {
        Log.i("StatsReporter", "daily start not reported (statistics stand-in)");
    }
}
