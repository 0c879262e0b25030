/*
 * Exercises BitmapPool's reuse rules through its static obtain and release. Whether a released
 * bitmap is kept depends on a size hint set for its group or on the pinned flag; otherwise it is
 * recycled. A kept bitmap is handed out again only to a later request of the same height that is
 * no wider.
 */
package com.valsano.perfectplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {
    /**
     * The pool is static, so it is cleared after each test to keep bitmaps from one test out of
     * the next.
     */
    @After
    public void clear() {
        BitmapPool.clear();
    }

    @Test
    public void releasedBitmapIsReusedForNarrowerRequestOfSameHeight() {
        BitmapPool.setSizeHint(3, 2);
        CachedBitmap first = BitmapPool.obtain(3, false, 100, 20, 100);
        BitmapPool.release(first);
        // A 95 px request at the same 20 px height gets the released 100 px bitmap back, and the
        // fifth argument becomes its desired width.
        CachedBitmap again = BitmapPool.obtain(3, false, 95, 20, 95);
        assertSame(first, again);
        assertEquals(95, again.getDesiredWidth());
        BitmapPool.release(again);
        // A 30 px height can't reuse the 20 px bitmap, so a new one is made and the pooled one is
        // recycled.
        CachedBitmap taller = BitmapPool.obtain(3, false, 95, 30, 95);
        assertNotSame(first, taller);
        assertTrue(first.getBitmap().isRecycled());
    }

    @Test
    public void withoutSizeHintNothingIsPooledAndUngroupedIsRecycled() {
        CachedBitmap grouped = BitmapPool.obtain(4, false, 50, 10, 50);
        BitmapPool.release(grouped);
        assertTrue(grouped.getBitmap().isRecycled());
        CachedBitmap loose = BitmapPool.obtain(0, false, 50, 10, 50);
        BitmapPool.release(loose);
        assertTrue(loose.getBitmap().isRecycled());
    }

    @Test
    public void pinnedBitmapIsReusedUntilAWiderOneReplacesIt() {
        // A pinned bitmap is kept without any size hint.
        CachedBitmap pinned = BitmapPool.obtain(5, true, 200, 20, 200);
        BitmapPool.release(pinned);
        assertSame(pinned, BitmapPool.obtain(5, true, 150, 20, 150));
        // While the pinned bitmap is still out, a second request gets a new bitmap, which is
        // recycled on release because only one pinned bitmap is held.
        CachedBitmap second = BitmapPool.obtain(5, true, 150, 20, 150);
        assertNotSame(pinned, second);
        BitmapPool.release(second);
        assertTrue(second.getBitmap().isRecycled());
        BitmapPool.release(pinned);
        // A 300 px request can't fit into the 200 px pinned bitmap, so it is replaced and the old
        // one recycled.
        CachedBitmap wider = BitmapPool.obtain(5, true, 300, 20, 300);
        assertNotSame(pinned, wider);
        assertTrue(pinned.getBitmap().isRecycled());
        assertFalse(wider.getBitmap().isRecycled());
    }

    @Test
    public void poorFitLosesScoreAndIsRecycled() {
        BitmapPool.setSizeHint(6, 1);
        CachedBitmap wide = BitmapPool.obtain(6, false, 1000, 10, 1000);
        // A 1000 px bitmap serving 500 px requests uses half its width; it is reused four times,
        // and the fifth release drops it.
        for (int i = 0; i < 4; i++) {
            BitmapPool.release(wide);
            assertSame(wide, BitmapPool.obtain(6, false, 500, 10, 500));
        }
        BitmapPool.release(wide);
        assertNotSame(wide, BitmapPool.obtain(6, false, 500, 10, 500));
        assertTrue(wide.getBitmap().isRecycled());
    }
}
