package com.ot.common.utils.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.gw.util.android.base.MathUtils;

import org.junit.Test;

import java.math.BigDecimal;

/**
 * Floats in two Modbus registers, low word first, in the word order the callers use.
 */
public class IEEE754UtilsTest {

    @Test
    public void floatGoesOutLowWordFirst() {
        byte[] b = IEEE754Utils.singleToBytes(25.5f); // 0x41CC0000
        assertArrayEquals(new byte[]{0x41, (byte) 0xCC, 0x00, 0x00}, b);
        // the callers' register values for function 16
        int[] registers = {MathUtils.getInteger(b[2], b[3]), MathUtils.getInteger(b[0], b[1])};
        assertArrayEquals(new int[]{0x0000, 0x41CC}, registers);
    }

    @Test
    public void replyIsReadWithWordsSwapped() {
        // reply to function 03 for two registers holding -12.5 (0xC1480000), low word first
        byte[] data = {0x01, 0x03, 0x04, 0x00, 0x00, (byte) 0xC1, 0x48};
        BigDecimal value = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]});
        assertEquals(new BigDecimal("-12.5"), value);
    }

    @Test
    public void valueKeepsTheFloatsShortestDecimal() {
        assertEquals("7.3", IEEE754Utils.bytesToSingle(IEEE754Utils.singleToBytes(7.3f)).toPlainString());
    }
}
