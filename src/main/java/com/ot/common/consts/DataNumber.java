/*
 * Shared BigDecimal constants: a min/max pair bounding each measurement type, small whole-number
 * and 0.01 factors, and three conductivity-to-salinity coefficients. Every value is built from a
 * string or valueOf, so each holds exactly the written decimal with no binary rounding.
 */
package com.ot.common.consts;

import java.math.BigDecimal;

/**
 * 常用数字
 */
public interface DataNumber {
    BigDecimal PH_MIN_VALUE = new BigDecimal("0"); // 设备范围
    BigDecimal PH_MAX_VALUE = new BigDecimal("14");

    BigDecimal ORP_MIN_VALUE = new BigDecimal("-2000"); // 设备范围
    BigDecimal ORP_MAX_VALUE = new BigDecimal("2000");

    BigDecimal ION_MIN_VALUE = new BigDecimal("0.01"); // 设备范围
    BigDecimal ION_MAX_VALUE = new BigDecimal("99999");

    BigDecimal DO_MIN_VALUE = new BigDecimal("0"); // 设备范围
    BigDecimal DO_MAX_VALUE = new BigDecimal("20");

    BigDecimal COND_MIN_VALUE = new BigDecimal("0.055"); // 设备范围
    BigDecimal COND_MAX_VALUE = new BigDecimal("9999");

    /**
     * Compare these against readings with compareTo, since BigDecimal.equals also checks scale:
     * 0.01 and 0.010 are not equal under equals.
     */
    BigDecimal NUM_0_0_1 = new BigDecimal("0.01");
    BigDecimal NUM_0 = BigDecimal.valueOf(0);
    BigDecimal NUM_1 = BigDecimal.valueOf(1);
    BigDecimal NUM_2 = BigDecimal.valueOf(2);
    BigDecimal NUM_3 = BigDecimal.valueOf(3);
    BigDecimal NUM_10 = BigDecimal.valueOf(10);
    BigDecimal NUM_100 = BigDecimal.valueOf(100);
    BigDecimal NUM_1000 = BigDecimal.valueOf(1000);
    BigDecimal NUM_10000 = BigDecimal.valueOf(10000);

    BigDecimal COND_SALT_A = new BigDecimal("0.001366699034");
    BigDecimal COND_SALT_B = new BigDecimal("0.658240187");
    BigDecimal COND_SALT_C = new BigDecimal("-0.30334426");
}
