// Stand-in for FastBle's com.clj.fastble.data.BleDevice, written from this tree's callers:
// a found or connected Bluetooth LE device with the advertisement it was seen with.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private BluetoothDevice device;
    private String name;
    private byte[] scanRecord;

    public BleDevice(BluetoothDevice device, String name, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device.getAddress();
    }

    // The name the device advertised (null for a device connected by MAC only).
    public String getName() {
        return name;
    }

    // The raw advertisement and scan response bytes of the packet this device was seen with.
    public byte[] getScanRecord() {
        return scanRecord;
    }
}
