package cn.zenmerel.uartlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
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
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.zenmerel.uartlib.callback.IUsbStateChange;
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
        meter.attach(app, true);
        WCHUARTManager manager = WCHUARTManager.getInstance();
        ArrayList<UsbDevice> devices = manager.enumDevice();
        assertEquals(Arrays.asList(meter.getDevice()), devices);
        UsbDevice device = devices.get(0);

        assertTrue(manager.openDevice(device));
        assertTrue(manager.setSerialParameter(device, 0, 9600, 8, 1, 0, false));
        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        manager.registerDataCallback(device, (port, data, length) -> received.add(Arrays.copyOf(data, length)));
        byte[] buf = {0x01, 0x03, 0x00, 0x00, 0x00, 0x03, 0x05, (byte) 0xCB};
        assertEquals(buf.length, manager.syncWriteData(device, 0, buf, buf.length, 2000));

        byte[] reply = received.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[]{0x01, 0x03, 0x06, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x2A, 0x18}, reply);
    }

    @Test(expected = NoPermissionException.class)
    public void openDeviceWithoutPermissionThrows() throws Exception {
        meter.attach(app, false);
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
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(meter.getDevice()), detached);
    }
}
