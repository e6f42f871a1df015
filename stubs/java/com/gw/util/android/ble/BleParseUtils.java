package com.gw.util.android.ble;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for com.gw.util.android.ble.BleParseUtils, an outside library no registry serves.
 * Written from this tree's callers (ScanActivity, TaskService) and the AD structure layout of a
 * BLE advertisement: length byte, type byte, length - 1 data bytes.
 */
public class BleParseUtils {

    /**
     * The AD structures of a scan record keyed by type (0xFF manufacturer data, 0x01 flags ...).
     * Parsing stops at a zero length byte or at a structure that runs past the end. Null for a
     * null record.
     */
    public static Map<Byte, BleDataBean> getSpecificData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        Map<Byte, BleDataBean> map = new HashMap<>();
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            map.put(scanRecord[i + 1], new BleDataBean(length, Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length)));
            i += length + 1;
        }
        return map;
    }
}
