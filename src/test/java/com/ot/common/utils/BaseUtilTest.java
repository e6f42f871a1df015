package com.ot.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaseUtilTest {

    /** Between table steps each buffer interpolates; mode 1 USA, mode 2 NIST. */
    @Test
    public void standardPhInterpolatesBetweenSteps() {
        assertEquals(1.6776, BaseUtil.getPH(2, 1, 22), 1e-9);
        assertEquals(1.6776, BaseUtil.getPH(1, 1, 22), 1e-9);
        assertEquals(6.876, BaseUtil.getPH(2, 3, 22), 1e-9);
        assertEquals(10.04, BaseUtil.getPH(1, 4, 22), 1e-9);
        assertEquals(12.037, BaseUtil.getPH(2, 5, 38), 1e-9);
        assertEquals(11.828, BaseUtil.getPH(1, 5, 45), 1e-9);
    }
}
