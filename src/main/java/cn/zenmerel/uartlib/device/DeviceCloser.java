package cn.zenmerel.uartlib.device;

import android.hardware.usb.UsbDevice;

/**
 * Called by SerialDevice.close after the connection is closed. The library keeps nothing else per
 * device, so there is nothing left to release.
 */
public class DeviceCloser {
    public static void closeDevice(UsbDevice usbDevice) {
    }
}
