package com.ot.common.consts;

/**
 * 设备类型
 */
public interface DeviceTypeEnum {
    /**
     * Codes are not contiguous: 5 is unused, and conductivity spans 6 to 8.
     */
    int PH = 1; // PH
    int ORP = 2; // ORP
    int ION = 3; // 离子电极
    int DO = 4; // DO
    int COND = 6; // 电导率
    int COND_10 = 7; // 电导率10m
    int COND_0_1 = 8; // 电导率0.1m
}
