/*
 * Sends data queued for one bulk-out endpoint: enqueue stores arrays in a bounded queue, and run()
 * sends each one whole, in arrival order, with a 1500 ms bulk transfer. When idle, the loop backs
 * off 10 ms more per empty poll up to 100 ms, and it pauses 50 microseconds after each pass that
 * had a request.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.uartlib.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public class WriteThread implements Runnable {

    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    private volatile boolean running = false;
    private int idleCount = 0;

    //多线程数据安全
    private final LinkedBlockingQueue<byte[]> pendingWrites = new LinkedBlockingQueue<>(1000);

    public WriteThread(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        running = true;
    }
    private void sleepFor(long delayMillis, int delayNanos) {
        try {
            Thread.sleep(delayMillis, delayNanos);
        } catch (InterruptedException e) {
        }
    }

    public void stop() {
        running = false;
        // Arrays still queued are discarded, not sent.
        pendingWrites.clear();
    }

    /**
     * 加入等待队列，用于异步写
     *
     * @param transfers
     */
    public void enqueue(byte[] transfers) {
        try {
            pendingWrites.put(transfers);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        byte[] request = null;
        // empty stays false after a failed transfer, so the same request is sent again instead of
        // a new one being polled.
        boolean empty = true;
        while (running) {
            if (empty) {
                request = pendingWrites.poll();
            }
            if (request == null) {
                sleepFor(Math.min(++idleCount * 10, 100), 0);
                continue;
            } else {
                empty = false;
                idleCount = 0;
                //写入需要一定超时时间
                int writeNum = connection.bulkTransfer(endpoint, request, request.length, 1500);
                // Only a count of 0 or less counts as failure; any positive count, even one below
                // request.length, marks the request done.
                if (writeNum <= 0) {
                    Logger.info("SerialAsyncTransferUtil writeSerialData failed");
                } else {
                    empty = true;
                }
            }
            sleepFor(0, 50000);
        }
    }

}
