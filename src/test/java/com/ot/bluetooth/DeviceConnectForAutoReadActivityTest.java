/*
 * Drives the auto-read connection screen against a Modbus slave attached as a Bluetooth meter. One
 * test walks a session from the detail screen's connect button through single reads, auto reads
 * and a lost link. The other expects an exception reply to the mode-word read to end in a read
 * timeout. Register values are changed before each read, so each displayed value can be tied to
 * the read that fetched it. The first test also calls tearDown itself, early, to check what the
 * destroyed screen leaves running.
 */
package com.ot.bluetooth;

import static com.ot.bluetooth.BleTestSupport.MAC;
import static com.ot.bluetooth.BleTestSupport.attachMeter;
import static com.ot.bluetooth.BleTestSupport.idle;
import static com.ot.bluetooth.BleTestSupport.storeMeter;
import static com.ot.bluetooth.BleTestSupport.tap;
import static com.ot.bluetooth.BleTestSupport.toasted;
import static com.ot.bluetooth.BleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ot.bluetooth.activity.DeviceConnectForAutoReadActivity;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.db.dao.DeviceDao;
import com.ot.ilet.rs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import standin.BleMeter;
import standin.MeterProfile;
import standin.ModbusSlave;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ot")
public class DeviceConnectForAutoReadActivityTest {

    @Before
    public void setUp() {
        BleTestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        BleTestSupport.tearDown();
    }

    @Test
    public void connectedSessionReadsRefreshesAutoReadsAndClosesOnDisconnect() throws Exception {
        storeMeter(MAC, "LS-pH-01", 1);
        // Registers 0x0000, 0x0002 and 0x0004 each hold a float over two registers; the asserts
        // below expect them as the main value, the temperature and the voltage.
        ModbusSlave slave = new ModbusSlave(0, 256);
        MeterProfile.setFloat(slave, 0x0000, 7.01f);
        MeterProfile.setFloat(slave, 0x0002, 25.3f);
        MeterProfile.setFloat(slave, 0x0004, 12.5f);
        slave.setRegister(0x0017, 0);
        BleMeter meter = attachMeter(MAC, slave, 1);
        // The pairing advert enables the detail screen's connect button.
        Activity detail = BleTestSupport.openDetail();
        assertTrue(detail.findViewById(R.id.ib_connect).isEnabled());

        tap(detail.findViewById(R.id.ib_connect));
        // connect is given the intent the detail screen started, so the session screen exists only
        // after the connect tap.
        DeviceConnectForAutoReadActivity session = BleTestSupport.connect(shadowOf(detail).getNextStartedActivity());
        assertEquals("7.01", text(session, R.id.tv_main_data));
        assertEquals("25.3", text(session, R.id.tv_temperature));
        assertEquals("12.5mV", text(session, R.id.tv_voltage));
        assertEquals(session.getString(R.string.text_voltage), text(session, R.id.tv_value_title));
        // register 0x0017 = 0: manual temperature
        assertEquals(0, new DeviceDao(session).findByMac(MAC).getTempMode());

        // The float changes before each tap, so a new value on screen proves a fresh read; 6.5f is
        // expected as "6.50", with two decimals like 7.01.
        MeterProfile.setFloat(slave, 0x0000, 6.5f);
        tap(session.findViewById(R.id.ib_scan));
        waitFor(() -> text(session, R.id.tv_main_data).equals("6.50"));

        MeterProfile.setFloat(slave, 0x0000, 5.25f);
        // Threads are snapshotted before auto read starts, so later only timer threads started
        // from here on count; java.util.Timer names its threads "Timer-" plus a number.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        tap(session.findViewById(R.id.bt_set_read_way));
        waitFor(() -> text(session, R.id.tv_main_data).equals("5.25"));
        // With auto read on, a single read is refused with the auto-read toast instead of being
        // performed.
        tap(session.findViewById(R.id.ib_scan));
        assertTrue(toasted(R.string.text_read_auto_desc));
        tap(session.findViewById(R.id.bt_set_read_way));
        // Auto read on again: the link is lost while it runs.
        tap(session.findViewById(R.id.bt_set_read_way));

        meter.disconnect();
        idle(0);
        assertTrue(toasted(R.string.tip_disconnect));
        // After the link drops, the service's entry for the meter is still there, but its data
        // type is back to 0.
        assertEquals(0, TaskService.deviceDataMap.get(MAC).getDataType());
        assertTrue(session.isFinishing());
        // Once the screen is destroyed, no auto-read timer of it runs on.
        BleTestSupport.tearDown();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }

    @Test
    public void anExceptionReplyToTheModeWordStepIsDroppedAndTheReadTimesOut() throws Exception {
        storeMeter(MAC, "LS-pH-01", 1);
        // No register 0x0017: the meter answers the mode-word read with a 5-byte exception reply.
        ModbusSlave slave = new ModbusSlave(0, 0x0017);
        MeterProfile.setFloat(slave, 0x0004, 12.5f);
        attachMeter(MAC, slave, 1);
        BleTestSupport.openMain();
        // The screen opens straight from an intent with the "mac" extra, after the main screen, so
        // no connect tap on a detail screen comes first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceConnectForAutoReadActivity.class);
        intent.putExtra("mac", MAC);
        DeviceConnectForAutoReadActivity session = BleTestSupport.open(intent);
        waitFor(() -> text(session, R.id.tv_voltage).equals("12.5mV"));
        // the mode-word request and its reply
        Thread.sleep(1500);
        // The real-time sleep above covers the exchange on other threads; ten seconds of idle then
        // pass with no accepted reply, so the timeout toast shows the exception reply was not
        // taken as an answer.
        idle(10000);
        assertTrue(toasted(R.string.tip_read_timeout));
    }

    /**
     * Reads a TextView's current text as a String; a view of another kind under the id fails the
     * cast.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
