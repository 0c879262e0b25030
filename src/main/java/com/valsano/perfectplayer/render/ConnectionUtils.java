/*
 * Reports whether the device has an active network that is connected; false when the connectivity
 * service or an active network is missing.
 */
package com.valsano.perfectplayer.render;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valsano.perfectplayer.MainActivity;

public class ConnectionUtils {
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) MainActivity.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
