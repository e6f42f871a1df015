package cn.zenmerel.uartlib.callback;

import android.hardware.usb.UsbDevice;

/**
 * USB attach, detach and permission events.
 */
public interface IUsbStateChange {
    void usbDeviceAttach(UsbDevice usbDevice);

    void usbDeviceDetach(UsbDevice usbDevice);

    void usbDevicePermission(UsbDevice usbDevice, boolean result);
}
