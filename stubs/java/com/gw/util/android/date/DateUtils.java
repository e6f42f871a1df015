package com.gw.util.android.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for com.gw.util.android.date.DateUtils, an outside library no registry serves.
 * Written from this tree's callers (data record list and export).
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * The date in the device's time zone, in the given SimpleDateFormat pattern.
     */
    public static String date2String(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String date2String(Date date) {
        return date2String(date, DEFAULT_PATTERN);
    }
}
