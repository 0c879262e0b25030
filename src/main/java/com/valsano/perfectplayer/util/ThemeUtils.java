package com.valsano.perfectplayer.util;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.ThemeColors;

public class ThemeUtils {
    /**
     * Takes the colours of the theme now set in pref_key_theme.
     */
    public static void onThemeChanged() {
        ThemeColors.apply(MainActivity.prefs.getString("pref_key_theme", "dark"));
    }
}
