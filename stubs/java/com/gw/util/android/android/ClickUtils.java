package com.gw.util.android.android;

import android.os.SystemClock;

/**
 * Stand-in for com.gw.util.android.android.ClickUtils, an outside library no registry serves.
 * Written from this tree's callers: one app-wide guard against double taps.
 */
public class ClickUtils {

    private static final long MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    /**
     * True when the last accepted click was less than 500 ms ago. Only accepted clicks move the
     * mark, so a burst of taps lets the first one through. On a device the clock always moves on
     * between two taps; a clock at or behind the mark (a test that resets it) counts as no recent
     * click.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now > lastClickTime && now - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
