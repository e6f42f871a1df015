/*
 * Robolectric tests that drive WCHUARTManager the way the app does, against the UsbMeter from the
 * test support package, whose ModbusSlave answers the frames written to it. They also check
 * GpioHelper's control transfers against a connection that records them. setUp initialises the
 * singleton on each test's application and builds the meter. tearDown closes the manager, so every
 * test starts from a fresh init. The two shadows in the Config let the meter's USB connection and
 * requests answer the library.
 */
package cn.zenmerel.uartlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.zenmerel.uartlib.base.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.base.gpio.GpioHelper;
import cn.zenmerel.uartlib.device.config.DeviceConfig;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.chip.type.ChipVariant;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import standin.ModbusSlave;
import standin.ShadowMeterUsbDeviceConnection;
import standin.ShadowMeterUsbRequest;
import standin.UsbMeter;

/**
 * The library driven as the app drives it, against the USB meter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowMeterUsbDeviceConnection.class, ShadowMeterUsbRequest.class})
public class WCHUARTManagerTest {
    private Application app;
    private UsbMeter meter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As the Application class does in onCreate.
        WCHUARTManager.getInstance().init(app);
        // The meter answers as slave 1, which matches the first byte of the request frame below.
        meter = new UsbMeter("/dev/bus/usb/001/002", new ModbusSlave(1, 0x100));
    }

    @After
    public void tearDown() {
        WCHUARTManager.getInstance().close(app);
    }

    @Test
    public void modbusReadIsAnsweredThroughDataCallback() throws Exception {
        meter.getSlave().setRegister(0, 0x1122);
        meter.getSlave().setRegister(1, 0x3344);
        meter.getSlave().setRegister(2, 0x5566);
        // true attaches the meter with USB permission granted; openDeviceWithoutPermissionThrows
        // passes false.
        meter.attach(app, true);
        WCHUARTManager manager = WCHUARTManager.getInstance();
        ArrayList<UsbDevice> devices = manager.enumDevice();
        assertEquals(Arrays.asList(meter.getDevice()), devices);
        UsbDevice device = devices.get(0);

        assertTrue(manager.openDevice(device));
        // Port 0 at 9600 baud, 8 data bits, 1 stop bit, parity 0 and flow control off, the 8N1
        // setting also used in Ch341DriverTest.
        assertTrue(manager.setSerialParameter(device, 0, 9600, 8, 1, 0, false));
        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        // Copies exactly length bytes, so the queued reply holds nothing past what was received.
        manager.registerDataCallback(device, (port, data, length) -> received.add(Arrays.copyOf(data, length)));
        // Read 3 holding registers from address 0 of slave 1; the last two bytes are the CRC, low
        // byte first, as ModbusRtuMaster.readHoldingRegisters builds it.
        byte[] buf = {0x01, 0x03, 0x00, 0x00, 0x00, 0x03, 0x05, (byte) 0xCB};
        // syncWriteData returns the count written, so all 8 bytes must go out.
        assertEquals(buf.length, manager.syncWriteData(device, 0, buf, buf.length, 2000));

        // The reply comes only through the data callback, so the test polls the queue for up to 5
        // seconds; a timeout yields null and fails the assertion.
        byte[] reply = received.poll(5, TimeUnit.SECONDS);
        // Slave 1, function 03, 6 data bytes holding registers 0 to 2 big-endian (0x1122, 0x3344,
        // 0x5566), then CRC bytes 2A 18.
        assertArrayEquals(new byte[]{0x01, 0x03, 0x06, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x2A, 0x18}, reply);
    }

    @Test(expected = NoPermissionException.class)
    public void openDeviceWithoutPermissionThrows() throws Exception {
        meter.attach(app, false);
        // Without permission, openDevice throws NoPermissionException rather than returning false.
        WCHUARTManager.getInstance().openDevice(WCHUARTManager.getInstance().enumDevice().get(0));
    }

    @Test
    public void detachBroadcastReachesListener() throws Exception {
        meter.attach(app, true);
        WCHUARTManager manager = WCHUARTManager.getInstance();
        manager.openDevice(meter.getDevice());
        List<UsbDevice> detached = new ArrayList<>();
        manager.setUsbStateListener(new IUsbStateChange() {
            @Override
            public void usbDeviceAttach(UsbDevice usbDevice) {
            }

            @Override
            public void usbDeviceDetach(UsbDevice usbDevice) {
                detached.add(usbDevice);
            }

            @Override
            public void usbDevicePermission(UsbDevice usbDevice, boolean result) {
            }
        });

        meter.detach(app);
        // The detach broadcast is delivered on the main looper, so the test idles it before
        // checking the listener.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one detach call, carrying the meter's device.
        assertEquals(Arrays.asList(meter.getDevice()), detached);
    }

    /** A chip's GPIO registers: answers vendor reads from replies keyed by request << 8 | value, records writes. */
    private static class GpioChip extends UsbDeviceConnection {
        final Map<Integer, byte[]> replies = new HashMap<>();
        final List<int[]> writes = new ArrayList<>();

        GpioChip() {
            super(null);
        }

        @Override
        public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // A null buffer marks a write from GpioHelper; it is recorded and acknowledged with 0.
            if (buffer == null) {
                // the wire carries an 8-bit request and 16-bit value and index
                writes.add(new int[]{request & 0xff, value & 0xffff, index & 0xffff});
                return 0;
            }
            // Reads are keyed by request in the high byte and value in the low byte, so request
            // 0xAD with value 1 is 0xAD01; an unknown key is answered with zeros of the asked
            // length.
            byte[] reply = replies.getOrDefault((request & 0xff) << 8 | value, new byte[length]);
            System.arraycopy(reply, 0, buffer, 0, reply.length);
            return reply.length;
        }
    }

    private static int[] writeHigh(ChipVariant type, GpioChip chip, int no) throws Exception {
        DeviceConfig config = new DeviceConfig();
        config.setChipType(type);
        assertTrue(GpioHelper.writeGpioValue(chip, config, no, GPIO_VALUE.HIGH));
        // Returns the last control write, the one that set the pin, as {request, value, index}.
        return chip.writes.get(chip.writes.size() - 1);
    }

    @Test
    public void gpioWriteSendsPinMaskAndLevelsOfItsPort() throws Exception {
        // CH344Q GPIO 15 is port 1 bit 7; GPIO 8 (bit 0) of that port is an output already high.
        GpioChip ch344 = new GpioChip();
        ch344.replies.put(0xAD00, new byte[]{(byte) 0x81, 0, 0, 0}); // enable ports 1, 2, 3
        ch344.replies.put(0xA900, new byte[]{(byte) 0x81, 0, 0x01, 0}); // dir ports 1, 2; levels ports 1, 2
        // value: mask 0x80 and levels 0x81 for port 1; index: port 2 untouched
        assertArrayEquals(new int[]{0xAB, 0x8180, 0x0000}, writeHigh(ChipVariant.CHIP_CH344Q, ch344, 15));

        // CH346C_M0 GPIO 6 is bit 0 of port 1 (read with value 1), an enabled output.
        GpioChip ch346 = new GpioChip();
        // The read for this chip's port 1 uses value 1, hence the key 0xAD01.
        ch346.replies.put(0xAD01, new byte[]{0, 0x01, 0, 0x01});
        // Only the request 0xAB is shared with the CH344Q case; value and index are laid out
        // according to the chip type.
        assertArrayEquals(new int[]{0xAB, 0x10, 0x0101}, writeHigh(ChipVariant.CHIP_CH346C_M0, ch346, 6));
    }
}
