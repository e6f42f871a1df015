/*
 * Bounded, fair FIFO between the code that calls add and EventThread, which polls next. add blocks
 * once 10000 events are pending, while next returns null at once when the queue is empty.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.ArrayBlockingQueue;

public class EventQueue {

    private final ArrayBlockingQueue<ReceivedEvent> queue = new ArrayBlockingQueue<>(10000, true);

    public void clear() {
        queue.clear();
    }

    public void add(UsbEndpoint endpoint, byte[] data, int length) {
        ReceivedEvent event = new ReceivedEvent(endpoint, data, length);
        try {
            queue.put(event);
        } catch (InterruptedException e) {

        }
    }

    public ReceivedEvent next() {
        return queue.poll();
    }

    public int count() {
        return queue.size();
    }


}
