package com.gw.util.android.android;

import android.content.Context;
import android.util.TypedValue;

/**
 * Stand-in for com.gw.util.android.android.DensityUtil, an outside library no registry serves.
 * Written from this tree's callers (table text sizes).
 */
public class DensityUtil {

    /**
     * Scaled pixels to pixels for this display and font scale, rounded.
     */
    public static int sp2px(Context context, float spValue) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
