package com.ot.common.consts;

/**
 * 电导模式
 */
public interface CondMode {
    /**
     * Mode codes 0 to 3, kept as plain ints rather than an enum.
     */
    int COND = 0; // 电导率
    int TDS = 1; // TDS
    int RES = 2; // 电阻
    int SALT = 3; // 盐度
}
