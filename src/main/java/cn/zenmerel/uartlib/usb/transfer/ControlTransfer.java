package cn.zenmerel.uartlib.usb.transfer;

import android.hardware.usb.UsbDeviceConnection;

/**
 * Vendor control requests. Each returns controlTransfer's result: the byte count, or negative on
 * failure.
 */
public class ControlTransfer {
    private static final int TIMEOUT = 2000;

    /** Vendor IN request (request type 0xC0) reading up to buf.length bytes. */
    public static int transfer(UsbDeviceConnection connection, int request, int value, int index, byte[] buf, int timeout) {
        return connection.controlTransfer(0xC0, request, value, index, buf, buf.length, timeout);
    }

    public static int controlIn(UsbDeviceConnection connection, int request, int requestType, int value, int index, byte[] buf) {
        return connection.controlTransfer(requestType, request, value, index, buf, buf.length, TIMEOUT);
    }

    /** A request with no data stage. */
    public static int controlOut(UsbDeviceConnection connection, int request, int requestType, int value, int index, int timeout) {
        return connection.controlTransfer(requestType, request, value, index, null, 0, timeout);
    }
}
