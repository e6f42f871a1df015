/*
 * Holds completed UsbRequest objects in a bounded FIFO queue so the reader thread can hand them to
 * the feeder thread, and closes them all on release.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbRequest;

import java.util.concurrent.ArrayBlockingQueue;

public class RequestPool {
    private final ArrayBlockingQueue<UsbRequest> requests;


    public RequestPool() {
        // Capacity 1000 with fair ordering, so blocked threads are served first come, first
        // served.
        requests = new ArrayBlockingQueue<>(1000, true);
    }

    public void releaseAll() {
        UsbRequest usbRequest;
        while ((usbRequest = requests.poll()) != null) {
            usbRequest.close();
        }
        requests.clear();
    }

    public void recycle(UsbRequest usbRequest) {
        try {
            // put blocks while the queue holds 1000 requests.
            requests.put(usbRequest);
        } catch (InterruptedException ignored) {
        }
    }

    public UsbRequest acquire() {
        // Returns null at once when the queue is empty, instead of waiting.
        return requests.poll();
    }

    public int count() {
        return requests.size();
    }
}
