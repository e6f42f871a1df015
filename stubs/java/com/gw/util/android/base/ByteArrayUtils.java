package com.gw.util.android.base;

/**
 * Stand-in for com.gw.util.android.base.ByteArrayUtils, an outside library no registry serves.
 * Written from this tree's callers, which also turn the text into a MAC with replace(" ", ":").
 */
public class ByteArrayUtils {

    /**
     * Upper-case hex, one pair per byte, separated by single spaces: {0x0A, (byte) 0xFF} gives
     * "0A FF".
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }
}
