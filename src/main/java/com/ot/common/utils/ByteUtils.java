package com.ot.common.utils;

/**
 * Byte conversions for the Bluetooth advertisement.
 */
public class ByteUtils {

    /**
     * IEEE 754 float from 4 bytes, low byte first, as the advertisement carries it (its
     * temperature beside it is low byte first too).
     */
    public static float getFloat(byte[] bytes) {
        return Float.intBitsToFloat((bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8
                | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24);
    }
}
