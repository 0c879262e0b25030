/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers "unpaid":
 * no purchase completes, so the full version stays locked. Only a test's own call to
 * setPaidForTest may make it answer "paid".
 */
package com.valsano.perfectplayer;

import android.app.Activity;

public class Billing {
    private static boolean paid = false;

    /**
     * Whether the full version was bought.
     */
    public static boolean isFullVersionPurchased() {
        return paid;
    }

    /**
     * Starts the purchase of the full version; true only when it completed.
     */
    public static boolean purchaseFullVersion(Activity activity) {
        return paid;
    }

    /**
     * For tests only.
     */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
