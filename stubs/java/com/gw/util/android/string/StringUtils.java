package com.gw.util.android.string;

/**
 * Stand-in for com.gw.util.android.string.StringUtils, an outside library no registry serves.
 * Written from this tree's callers (ModbusError, ScanActivity).
 */
public class StringUtils {

    /**
     * True for null or "". Blank text such as " " is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
