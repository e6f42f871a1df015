package cn.zenmerel.uartlib.manager.serial;

import android.hardware.usb.UsbDevice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The serial port count of each open device, kept from open until disconnect or detach.
 */
public class SerialTimeoutManager {
    private static final SerialTimeoutManager instance = new SerialTimeoutManager();

    private final ConcurrentHashMap<UsbDevice, Integer> devices = new ConcurrentHashMap<>();

    public static SerialTimeoutManager getInstance() {
        return instance;
    }

    public void register(UsbDevice usbDevice, int serialCount) {
        devices.put(usbDevice, serialCount);
    }

    public void remove(UsbDevice usbDevice) {
        devices.remove(usbDevice);
    }
}
