package cn.zenmerel.uartlib.manager.serial;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.exception.UartLibException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One state byte per serial port of each open device; 0 until a driver records otherwise.
 * disconnect restores only ports whose state is not 0.
 */
public class SerialLimitManager {
    private static final SerialLimitManager instance = new SerialLimitManager();

    private final ConcurrentHashMap<UsbDevice, byte[]> states = new ConcurrentHashMap<>();

    public static SerialLimitManager getInstance() {
        return instance;
    }

    public void register(UsbDevice usbDevice, int serialCount) {
        states.put(usbDevice, new byte[serialCount]);
    }

    public void remove(UsbDevice usbDevice) {
        states.remove(usbDevice);
    }

    public byte getState(UsbDevice usbDevice, int serialNumber) throws UartLibException {
        byte[] state = states.get(usbDevice);
        if (state == null || serialNumber < 0 || serialNumber >= state.length) {
            throw new UartLibException("no state for serial " + serialNumber);
        }
        return state[serialNumber];
    }
}
