package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbEndpoint;

/**
 * One completed read: the endpoint and the first length bytes of data.
 */
public class ReceivedEvent {
    private final UsbEndpoint endpoint;
    private final byte[] data;
    private final int length;

    public ReceivedEvent(UsbEndpoint endpoint, byte[] data, int length) {
        this.endpoint = endpoint;
        this.data = data;
        this.length = length;
    }

    public UsbEndpoint getEndpoint() {
        return endpoint;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
