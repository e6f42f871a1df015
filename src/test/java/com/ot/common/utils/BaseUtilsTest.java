/*
 * Checks standard pH buffer values from two utility classes that must give identical results.
 */
package com.ot.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaseUtilsTest {

    /**
     * Lets BaseUtils.getPH and BaseUtil.getPH run through one loop with the same expectations; the
     * arguments are mode, buffer point and temperature.
     */
    interface StandardPh {
        double getPH(int mode, int point, double temp);
    }

    /** Between table steps each buffer interpolates; mode 1 USA, mode 2 NIST; in both twins. */
    @Test
    public void standardPhInterpolatesBetweenSteps() {
        for (StandardPh table : new StandardPh[]{BaseUtils::getPH, BaseUtil::getPH}) {
            assertEquals(1.6776, table.getPH(2, 1, 22), 1e-9);
            assertEquals(1.6776, table.getPH(1, 1, 22), 1e-9);
            assertEquals(6.876, table.getPH(2, 3, 22), 1e-9);
            assertEquals(10.04, table.getPH(1, 4, 22), 1e-9);
            assertEquals(12.037, table.getPH(2, 5, 38), 1e-9);
            assertEquals(11.828, table.getPH(1, 5, 45), 1e-9);
        }
    }
}
