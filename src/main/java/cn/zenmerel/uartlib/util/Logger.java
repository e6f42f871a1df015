/*
 * Logs under one tag at debug, info and warn levels, and skips each call when
 * WCHUARTManager.isDebugMode is false.
 */
package cn.zenmerel.uartlib.util;

import android.util.Log;

import cn.zenmerel.uartlib.WCHUARTManager;

/**
 * Library log, written only in debug mode (WCHUARTManager.setDebug).
 */
public class Logger {
    private static final String TAG = "uartlib";

    public static void log(String message) {
        if (WCHUARTManager.isDebugMode()) {
            // String.valueOf turns a null message into the text "null".
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void info(String message) {
        if (WCHUARTManager.isDebugMode()) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void warn(String message) {
        if (WCHUARTManager.isDebugMode()) {
            Log.w(TAG, String.valueOf(message));
        }
    }
}
