/*
 * Shows a short-duration toast with the given text on the given context, once per call.
 */
package com.ot.common.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast wrapper.
 */
public class ToastUtils {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
