/*
 * Checks how TextRenderer fits text into a box on a real 400 by 300 bitmap: a single line is cut
 * to the longest prefix that still fits with an ellipsis, and multi-line text is split at newlines
 * while brace highlighting is tracked per line. Results are read from the renderer's private
 * fields after draw().
 */
package com.valsano.perfectplayer.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Real glyphs are drawn (native graphics); the assertions hold for any font's widths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRendererTest {
    private static final String LONG_WORD = "Supercalifragilisticexpialidocious-Supercalifragilisticexpialidocious";
    /**
     * JUnit builds a new test instance for each test, so each test draws on a fresh bitmap, and
     * fractions of it become pixels: 0.4 by 0.1 is a 160 by 30 px box.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));

    /**
     * Reads a private field by reflection, so renaming lastText, truncated, lines or highlighted
     * makes getDeclaredField throw and fails the test rather than skipping the check.
     */
    private static Object field(TextRenderer r, String name) throws Exception {
        Field f = TextRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(r);
    }

    @Test
    public void singleLineKeepsTheLongestPrefixThatFitsWithEllipsis() throws Exception {
        String text = "A very long channel name that will never fit";
        TextRenderer r = new TextRenderer(text, 0xffffffff);
        r.setFractions(0f, 0f, 0.4f, 0.1f);
        r.draw(canvas, null);
        String shown = (String) field(r, "lastText");
        assertTrue((Boolean) field(r, "truncated"));
        assertTrue(shown.endsWith("\u2026"));
        String prefix = shown.substring(0, shown.length() - 1);
        assertTrue(text.startsWith(prefix));

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(30f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The widths are measured at text size 30, so the 160 px box width is scaled by (bottom -
        // top) / 30, which matches a renderer that fits the font's full height into the 30 px box.
        int allowed = Math.round(160f * (fm.bottom - fm.top) / 30f);
        assertTrue(paint.measureText(shown) <= allowed);
        // One more character of the original plus the ellipsis must overflow, which proves the
        // prefix kept is the longest one and not just any one that fits.
        assertTrue(paint.measureText(text.substring(0, prefix.length() + 1) + "\u2026") > allowed);

        TextRenderer fits = new TextRenderer("BBC", 0xffffffff);
        fits.setFractions(0f, 0f, 0.4f, 0.1f);
        assertTrue(fits.draw(canvas, null) > 0);
        assertEquals("BBC", field(fits, "lastText"));
        assertFalse((Boolean) field(fits, "truncated"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void multiLineBreaksAtNewlinesAndCarriesHighlightsAcrossLines() throws Exception {
        // "\\n" is a literal backslash-n and "\n" a real newline; both are expected to break, and
        // the long hyphenated word stays whole on its own line.
        TextRenderer r = new TextRenderer("first\\nsecond {third\nfourth} fifth " + LONG_WORD, 0xffffffff);
        r.setMode(TextRenderer.MULTI_LINE);
        r.setLineHeightRatio(0.1f);
        r.setFractions(0f, 0f, 0.9f, 0.9f);
        r.draw(canvas, null);
        List<String> lines = (List<String>) field(r, "lines");
        assertEquals(Arrays.asList("first", "second {third", "fourth} fifth", LONG_WORD), lines);
        // Only the third line, which holds the closing brace of the span opened on the line
        // before, is flagged.
        assertEquals("[false, false, true, false]", Arrays.toString((boolean[]) field(r, "highlighted")));
    }
}
