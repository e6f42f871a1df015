/*
 * Checks that Ch341Driver turns a 9600 baud 8N1 request into exactly three vendor register writes,
 * on a connection opened from a UsbMeter and read back from the shadow connection that records
 * each control transfer.
 */
package cn.zenmerel.uartlib.chip.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import standin.ModbusSlave;
import standin.ShadowMeterUsbDeviceConnection;
import standin.ShadowMeterUsbRequest;
import standin.UsbMeter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowMeterUsbDeviceConnection.class, ShadowMeterUsbRequest.class})
public class Ch341DriverTest {
    @Test
    public void serialConfig9600_8N1WritesDivisorAndLineControl() {
        Application app = RuntimeEnvironment.getApplication();
        UsbMeter meter = new UsbMeter("/dev/bus/usb/001/002", new ModbusSlave(1, 1));
        meter.attach(app, true);
        // Opened through UsbManager, so the shadow connection records every control transfer the
        // driver makes.
        UsbDeviceConnection connection = app.getSystemService(UsbManager.class).openDevice(meter.getDevice());

        // Port 0, 9600 baud, 8 data bits, 1 stop bit, no parity, flow control off; the call must
        // report success.
        assertTrue(new Ch341Driver().setSerialConfig(connection, meter.getDevice(), 0, 9600, 8, 1, 0, false));

        // The first four entries of each recorded transfer follow controlTransfer's requestType,
        // request, value and index; 0x40 is a vendor host-to-device request.
        ShadowMeterUsbDeviceConnection shadow = Shadow.extract(connection);
        // vendor OUT 0x9A register writes: prescaler/divisor 0x1312, baud low byte 0x0F2C, line control 0x2518
        assertArrayEquals(new int[][]{
                {0x40, 0x9A, 0x1312, 0xB282, 0},
                {0x40, 0x9A, 0x0F2C, 0x000C, 0},
                {0x40, 0x9A, 0x2518, 0x00C3, 0}}, shadow.getControlTransfers().toArray());
    }
}
