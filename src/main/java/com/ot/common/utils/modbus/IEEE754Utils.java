package com.ot.common.utils.modbus;

import java.math.BigDecimal;

/**
 * IEEE 754 single precision to and from 4 bytes, most significant byte first. Modbus sends the
 * low word first, so callers swap the two words themselves: {d[5], d[6], d[3], d[4]}.
 */
public class IEEE754Utils {

    public static byte[] singleToBytes(float value) {
        int bits = Float.floatToIntBits(value);
        return new byte[]{(byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits};
    }

    /**
     * The float's shortest decimal form, so 7.3f gives 7.3 rather than 7.300000190734863.
     */
    public static BigDecimal bytesToSingle(byte[] bytes) {
        int bits = (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
        return new BigDecimal(Float.toString(Float.intBitsToFloat(bits)));
    }
}
