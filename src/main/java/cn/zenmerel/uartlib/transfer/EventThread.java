/*
 * Single consumer loop that empties an EventQueue and dispatches each event by its endpoint's
 * transfer type: interrupt data goes to onIntData, bulk data to onBulkData, and any other type is
 * dropped. run() repeats until stop() clears the volatile flag, which makes a stop from another
 * thread visible to the loop.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

public class EventThread implements Runnable {
    private volatile boolean running;
    //EventQueue为空的计数
    private int idleCount = 0;

    private Listener listener;
    private EventQueue eventQueue;

    public EventThread(EventQueue queue, Listener listener) {
        eventQueue = queue;
        this.listener = listener;
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        while (running) {
            ReceivedEvent event = eventQueue.next();
            if (event == null) {
                // The backoff grows 10 ms per consecutive empty poll and caps at 100 ms from the
                // tenth on; e.g. three empty polls sleep 10, 20, then 30 ms.
                sleepFor(Math.min(++idleCount * 10, 100), 0);
                continue;
            } else {
                idleCount = 0;
                int type = event.getEndpoint().getType();
                if (type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    // With a null listener, events are taken off the queue and discarded.
                    if (listener != null) {
                        listener.onIntData(event.getEndpoint(), event.getData(), event.getLength());
                    }
                } else if (type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    //回调来了
                    if (listener != null) {
                        listener.onBulkData(event.getEndpoint(), event.getData(), event.getLength());
                    }
                }

            }
            // Every handled event is followed by a 50 microsecond pause, given as 0 ms plus 50000
            // ns.
            sleepFor(0, 50000);
        }

    }
    private void sleepFor(long delayMillis, int delayNanos) {
        try {
            Thread.sleep(delayMillis, delayNanos);
        } catch (InterruptedException e) {
        }
    }
    public interface Listener {

        void onBulkData(UsbEndpoint bulkEndPoint, byte[] data, int length);

        void onIntData(UsbEndpoint intEndPoint, byte[] data, int length);

    }
}
