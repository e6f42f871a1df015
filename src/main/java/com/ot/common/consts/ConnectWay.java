package com.ot.common.consts;

/**
 * 连接方式
 */
public enum ConnectWay {
    /**
     * Declaration order fixes each value's ordinal, so append new values last.
     */
    BULETOOH, // 蓝牙连接
    WIFRED // 有线连接
    ;
}
