package com.ot.common.utils.modbus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModbusUtilsTest {

    /** Registers as (low word, high word) of the float's bits. */
    @Test
    public void registersDecodeToTheirFloat() {
        for (float value : new float[]{0.0f, 25.5f, -7.01f, Float.MIN_VALUE, -Float.MIN_NORMAL / 3}) {
            int bits = Float.floatToIntBits(value);
            assertEquals(bits, Float.floatToIntBits(ModbusUtils.GetFloat(bits & 0xFFFF, bits >>> 16)));
        }
    }
}
