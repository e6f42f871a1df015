/*
 * Keeps the connection and endpoint from initialize and the buffer and limit from queue; the
 * connection's shadow then asks remaining() for room and copies arriving bytes in with fill(),
 * which advances the buffer's position.
 */
package standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/**
 * Robolectric shadow of UsbRequest for ShadowMeterUsbDeviceConnection: queue() hands the request
 * to the connection and returns at once (the stock shadow blocks until the buffer is full); the
 * connection completes it with the bytes that arrive.
 */
@Implements(UsbRequest.class)
public class ShadowMeterUsbRequest {
    @RealObject
    private UsbRequest realRequest;

    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private ByteBuffer buffer;
    private int length;

    static ShadowMeterUsbRequest of(UsbRequest request) {
        return Shadow.extract(request);
    }

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected UsbEndpoint getEndpoint() {
        return endpoint;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        return queue(buffer, buffer.remaining());
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        this.buffer = buffer;
        this.length = length;
        ((ShadowMeterUsbDeviceConnection) Shadow.extract(connection)).queue(realRequest);
        return true;
    }

    @Implementation
    protected void close() {
        if (connection != null) {
            ((ShadowMeterUsbDeviceConnection) Shadow.extract(connection)).cancel(realRequest);
            connection = null;
        }
    }

    int remaining() {
        return Math.min(length, buffer.remaining());
    }

    void fill(byte[] data, int count) {
        buffer.put(data, 0, count);
    }
}
