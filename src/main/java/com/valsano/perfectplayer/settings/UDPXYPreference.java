package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * The UDPXY proxy ("host:port") that plays udp:// and rtp:// streams over HTTP.
 */
public class UDPXYPreference extends EditTextPreference {
    public UDPXYPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The server without blanks, null when none is set.
     */
    public String getServer() {
        String text = getText();
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }
}
