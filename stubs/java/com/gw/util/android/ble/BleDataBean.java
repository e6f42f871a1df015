package com.gw.util.android.ble;

/**
 * Stand-in for com.gw.util.android.ble.BleDataBean, an outside library no registry serves.
 * Written from this tree's callers: one AD structure of a BLE advertisement.
 */
public class BleDataBean {

    // The AD length byte: the type byte plus the data bytes
    private int length;
    // The bytes after the type byte
    private byte[] datas;

    public BleDataBean(int length, byte[] datas) {
        this.length = length;
        this.datas = datas;
    }

    public int getLength() {
        return length;
    }

    public byte[] getDatas() {
        return datas;
    }
}
