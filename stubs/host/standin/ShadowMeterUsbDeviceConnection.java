package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Robolectric shadow of UsbDeviceConnection, standing in for the kernel's USB request queue. The
 * stock shadow completes a queued read only once its whole buffer is filled; here incoming bytes
 * complete the oldest queued bulk IN request as soon as they arrive, as a short USB packet does.
 * Bulk OUT data for an attached UsbMeter goes to that meter, and its reply comes back as incoming
 * bytes. Control transfers behave as in the stock shadow and are recorded.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowMeterUsbDeviceConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private final LinkedList<UsbRequest> queued = new LinkedList<>();
    private final LinkedBlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<>();
    private byte[] incoming = new byte[0];
    private final List<int[]> controlTransfers = new ArrayList<>();

    /** Each control transfer so far as {requestType, request, value, index, length}. */
    public synchronized List<int[]> getControlTransfers() {
        return new ArrayList<>(controlTransfers);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        synchronized (this) {
            controlTransfers.add(new int[]{requestType, request, value, index, length});
        }
        return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbMeter meter = UsbMeter.find((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
        if (meter == null || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        byte[] reply = meter.receive(Arrays.copyOfRange(buffer, offset, offset + length));
        if (reply != null) {
            writeIncomingData(reply);
        }
        return length;
    }

    /** Bytes from the device on its bulk IN endpoint. */
    @Override
    public synchronized void writeIncomingData(byte[] data) {
        byte[] joined = Arrays.copyOf(incoming, incoming.length + data.length);
        System.arraycopy(data, 0, joined, incoming.length, data.length);
        incoming = joined;
        complete();
    }

    @Implementation
    protected UsbRequest requestWait() {
        try {
            return completed.take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        try {
            UsbRequest request = completed.poll(timeout, TimeUnit.MILLISECONDS);
            if (request == null) {
                throw new TimeoutException();
            }
            return request;
        } catch (InterruptedException e) {
            return null;
        }
    }

    synchronized void queue(UsbRequest request) {
        queued.add(request);
        complete();
    }

    synchronized void cancel(UsbRequest request) {
        queued.remove(request);
    }

    /** Fills queued bulk IN requests, oldest first, while incoming bytes are left. */
    private void complete() {
        for (UsbRequest request : new ArrayList<>(queued)) {
            if (incoming.length == 0) {
                return;
            }
            UsbEndpoint endpoint = request.getEndpoint();
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                continue;
            }
            ShadowMeterUsbRequest shadow = ShadowMeterUsbRequest.of(request);
            int count = Math.min(incoming.length, shadow.remaining());
            shadow.fill(incoming, count);
            incoming = Arrays.copyOfRange(incoming, count, incoming.length);
            queued.remove(request);
            completed.add(request);
        }
    }
}
