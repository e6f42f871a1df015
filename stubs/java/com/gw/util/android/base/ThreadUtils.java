package com.gw.util.android.base;

/**
 * Stand-in for com.gw.util.android.base.ThreadUtils, an outside library no registry serves.
 * Written from this tree's callers, which call sleep without a try block.
 */
public class ThreadUtils {

    /**
     * Thread.sleep without the checked exception. An interrupt ends the wait early and stays set
     * on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
