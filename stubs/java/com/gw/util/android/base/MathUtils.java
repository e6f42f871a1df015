package com.gw.util.android.base;

/**
 * Stand-in for com.gw.util.android.base.MathUtils, an outside library no registry serves.
 * Written from this tree's callers, which pass the two bytes of a Modbus register high first.
 */
public class MathUtils {

    /**
     * Unsigned 16-bit value of high and low byte, e.g. 0x01, 0xF4 gives 500.
     */
    public static int getInteger(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * Unsigned value of one byte, 0 to 255.
     */
    public static int getInteger(byte value) {
        return value & 0xFF;
    }
}
