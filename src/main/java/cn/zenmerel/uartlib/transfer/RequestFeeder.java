/*
 * Runs a loop that takes completed UsbRequest objects back out of a RequestPool and queues each
 * again with a fresh buffer, so reads keep flowing. stop() ends the loop after the current pass.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class RequestFeeder implements Runnable {
    private RequestPool requestPool;
    /**
     * Volatile so a stop() call from another thread is seen by the loop in run().
     */
    private volatile boolean running;
    private int idleCount = 0;


    public RequestFeeder(RequestPool requestPool) {
        this.requestPool = requestPool;
        running = true;
    }

    private void pause(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException ignored) {

        }
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        while (running) {
            UsbRequest usbRequest = requestPool.acquire();
            if (usbRequest != null) {
                idleCount = 0;
                // A new buffer with the old one's capacity, so the array already handed on by the
                // reader is not reused for the next read.
                ByteBuffer byteBuffer = ByteBuffer.allocate(((ByteBuffer)usbRequest.getClientData()).capacity());
                usbRequest.setClientData(byteBuffer);
                usbRequest.queue(byteBuffer);
            } else {
                idleCount++;
                // Backs off 10, 20, 30 ms and so on while the pool stays empty, capped at 100 ms
                // from the tenth empty poll on.
                pause(Math.min(idleCount * 10, 100), 0);
                continue;
            }

            // Pauses about 50 microseconds between queued requests.
            pause(0,50000);
        }
    }
}
