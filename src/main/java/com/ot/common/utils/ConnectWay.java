/*
 * Enumerates the two connection ways a caller can choose between.
 */
package com.ot.common.utils;

/**
 *  连接方式
 */
public enum  ConnectWay {

    BULETOOH,
    WIFRED
}
