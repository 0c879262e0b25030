package com.valsano.perfectplayer;

/**
 * The colours of the chosen theme, as the main screen and TextRenderer read them.
 */
public class ThemeColors {
    public static int backgroundColor;
    public static int textColor;
    public static int selectionColor;
    public static int highlightColor;
    public static int shadowColor;
    public static int progressColor;

    static {
        apply("dark");
    }

    /**
     * "light" and "blue" are the other themes; anything else is dark.
     */
    public static void apply(String theme) {
        if ("light".equals(theme)) {
            backgroundColor = 0xFFF2F2F2;
            textColor = 0xFF202020;
            selectionColor = 0xFF9CC3F0;
            highlightColor = 0xFFB03000;
            shadowColor = 0x40000000;
            progressColor = 0xFF2F6FBF;
        } else if ("blue".equals(theme)) {
            backgroundColor = 0xFF0B2545;
            textColor = 0xFFF0F4F8;
            selectionColor = 0xFF2E6DB4;
            highlightColor = 0xFFFFD166;
            shadowColor = 0xFF000000;
            progressColor = 0xFF8DB8E8;
        } else {
            backgroundColor = 0xFF101010;
            textColor = 0xFFE8E8E8;
            selectionColor = 0xFF3A5F8F;
            highlightColor = 0xFFFFC107;
            shadowColor = 0xFF000000;
            progressColor = 0xFF4FA3E0;
        }
    }
}
