/*
 * Shared integer address constants; interface fields are implicitly public static final, so any
 * class reads them without an instance.
 */
package com.ot.common.utils;

public interface AddressUtils {
    /** ph main data address */
    int mainDataAddr = 0;
    /** temperature data address */
    int tempAddr = 2;
    int dataAddr = 4;

    int shutdownTimeAddr = 76;
    int resetCalAddr = 79;

    int rateAddr = 20;
    int tempModeAddr = 23;
    int addrAddr = 22;

    int saveAddr = 78;
    int battleAddr = 128;

    int slope = 50;


    int macAddr = 171;

    int typeAddr = 80;


    /**
     * Entries 174 and 180 repeat the hardwareModelAddr and hardwareSnAddr values declared below.
     */
    int[] deviceDataAddrArray = new int[]{170, 174, 180, 73};

    int hardwareSnAddr = 180;
    int hardwareModelAddr = 174;
}
