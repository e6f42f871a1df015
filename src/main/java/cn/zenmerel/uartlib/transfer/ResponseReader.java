/*
 * Reads data from the chip's USB endpoints by keeping many UsbRequest objects queued at once. The
 * constructor builds and queues requests for every bulk-in and interrupt endpoint of the given
 * interfaces. run() then waits for each request to complete, passes the received bytes with their
 * endpoint to the EventQueue, and puts the request into the RequestPool, from which RequestFeeder
 * queues it again. Running the reader and a feeder on separate threads over the same pool keeps
 * the endpoints supplied with requests.
 */
package cn.zenmerel.uartlib.transfer;

import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import cn.zenmerel.uartlib.device.config.DeviceConfig;
import cn.zenmerel.uartlib.chip.type.ChipVariant;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class ResponseReader implements Runnable {
    private UsbDeviceConnection connection;
    private EventQueue dataSink;
    private RequestPool requestPool;
    private List<UsbEndpoint> endpoints;
    private final int requestsPerEndpoint;

    private boolean fixedPacketSize;
    private volatile boolean running = false;

    public ResponseReader(ChipVariant type, UsbDeviceConnection connection, EventQueue dataSink, RequestPool requestPool, ArrayList<DeviceConfig.InterfaceInfo> targetInterfaces) {
        this.connection = connection;
        this.dataSink = dataSink;
        this.requestPool = requestPool;
        endpoints = new ArrayList<>();

        // With two interfaces, each with one bulk-in and one interrupt endpoint, this gives 2 ×
        // 160 + 2 = 322 requests.
        requestsPerEndpoint = 160;

        applyChipType(type);
        prepareRequests(targetInterfaces);
    }

    private void pause(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException ignored) { }
    }

    private void applyChipType(ChipVariant chipType) {
        // These five variants get buffers of one max packet size; every other variant gets four.
        fixedPacketSize = chipType == ChipVariant.CHIP_CH343G_AUTOBAUD ||
                chipType == ChipVariant.CHIP_CH343GP ||
                chipType == ChipVariant.CHIP_CH343K ||
                chipType == ChipVariant.CHIP_CH343J ||
                chipType == ChipVariant.CHIP_CH341;
    }

    private void prepareRequests(ArrayList<DeviceConfig.InterfaceInfo> targetInterfaces) {
        List<UsbEndpoint> candidateEndpoints = new ArrayList<>();

        for (DeviceConfig.InterfaceInfo interfaceInfo:targetInterfaces) {
            candidateEndpoints.add(interfaceInfo.getBulkInEndpoint());
            candidateEndpoints.add(interfaceInfo.getInterruptEndpoint());
        }

        // One slot per request: every endpoint is repeated, interrupt endpoints get a single slot.
        for (int i = 0; i < requestsPerEndpoint; i++) {
            for (UsbEndpoint endpoint : candidateEndpoints) {
                if (endpoint.getType() == USB_ENDPOINT_XFER_INT && i != 0)
                    continue;
                endpoints.add(endpoint);
            }
        }

        //分配UsbRequest
        for (UsbEndpoint endpoint : endpoints) {
            UsbRequest usbRequest = new UsbRequest();
            // For a 64-byte max packet size this gives 64 bytes for the five variants above and
            // 256 bytes for the others.
            int bufferSize = fixedPacketSize ? endpoint.getMaxPacketSize() : endpoint.getMaxPacketSize() * 4;

            // Tries initialize up to five times. If all five fail, this endpoint slot gets no
            // queued request.
            for(int retry = 0; retry<5; retry++) {
                boolean ret = usbRequest.initialize(connection, endpoint);
                if (ret) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
                    usbRequest.setClientData(byteBuffer);
                    usbRequest.queue(byteBuffer);
                    break;
                }
            }
        }
        // Set here rather than in run(), so run() loops only once requests have been prepared.
        running = true;
    }

    public void stop() {
        if (endpoints != null) {
            endpoints.clear();
        }
        running = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        int idleCount = 0;

        while (running) {
            UsbRequest usbRequest = null;
            try {
                // Wait for a queued request to complete, i.e. for data read from the chip.
                usbRequest = connection.requestWait(100);
                if (usbRequest != null) {
                    idleCount = 0;
                } else {
                    // A null result loops again at once, without the back-off used for a timeout.
                    continue;
                }
            } catch (TimeoutException e) {
                // A timeout backs off 10 ms per consecutive timeout, capped at 100 ms.
                idleCount++;
                pause(Math.min(idleCount * 10, 100), 0);
                continue;
            }

            ByteBuffer byteBuffer = (ByteBuffer) usbRequest.getClientData();
            if (byteBuffer != null) {
                // After a read completes, the buffer position is the number of bytes received, so
                // an empty completion sends nothing to the sink.
                int position = byteBuffer.position();
                if (position > 0) {
                    dataSink.add(usbRequest.getEndpoint(), byteBuffer.array(), position);
                }
            }
            // Recycled whether or not it carried data, so RequestFeeder queues it again with a new
            // buffer.
            requestPool.recycle(usbRequest);
        }
    }
}
