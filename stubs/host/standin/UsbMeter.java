package standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the meter on its USB serial cable (a CH340 chip, VID 0x1A86 PID 0x7523): a
 * UsbDevice with the chip's one vendor interface (interrupt IN 0x81, bulk IN 0x82, bulk OUT 0x02,
 * 32-byte packets), put into Robolectric's UsbManager, and a ModbusSlave that answers the frames
 * written to the bulk OUT endpoint. Replies reach the host's queued reads through
 * ShadowMeterUsbDeviceConnection and ShadowMeterUsbRequest, which a test or launcher must list in
 * its Robolectric shadows.
 */
public class UsbMeter {
    public static final int VENDOR_ID = 0x1A86;
    public static final int PRODUCT_ID = 0x7523;

    private static final ConcurrentHashMap<String, UsbMeter> attached = new ConcurrentHashMap<>();

    private final UsbDevice device;
    private final ModbusSlave slave;

    public UsbMeter(String deviceName, ModbusSlave slave) {
        this.slave = slave;
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 49);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        this.device = new UsbDevice.Builder(deviceName, VENDOR_ID, PRODUCT_ID, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                null, "USB Serial", "2.64", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    public UsbDevice getDevice() {
        return device;
    }

    public ModbusSlave getSlave() {
        return slave;
    }

    /** Plugs the meter in, with or without the app's permission, and sends the attach broadcast. */
    public void attach(Context context, boolean permission) {
        attached.put(device.getDeviceName(), this);
        Shadows.shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Unplugs the meter and sends the detach broadcast. */
    public void detach(Context context) {
        attached.remove(device.getDeviceName());
        Shadows.shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The attached meter behind a device, or null. */
    static UsbMeter find(UsbDevice usbDevice) {
        return attached.get(usbDevice.getDeviceName());
    }

    /** One frame from the host; the slave's reply, or null when it does not answer. */
    byte[] receive(byte[] frame) {
        return slave.handle(frame);
    }
}
