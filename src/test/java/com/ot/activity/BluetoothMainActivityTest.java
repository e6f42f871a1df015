/*
 * Robolectric tests of the Bluetooth main and detail screens against BleMeter advertisers, with
 * shared setup, helpers and waiting in BleTestSupport. Each test stores meters in the database,
 * attaches advertisers and opens a screen. The tests then check the live list, the offline
 * timeout, a manual save that keeps only fresh readings, and timed auto-save in continuous mode.
 * Settings such as BaseUtils.dataCollecMode are static fields, so the tests set them directly.
 */
package com.ot.activity;

import static com.ot.bluetooth.BleTestSupport.MAC;
import static com.ot.bluetooth.BleTestSupport.attachMeter;
import static com.ot.bluetooth.BleTestSupport.idle;
import static com.ot.bluetooth.BleTestSupport.openMain;
import static com.ot.bluetooth.BleTestSupport.row;
import static com.ot.bluetooth.BleTestSupport.readings;
import static com.ot.bluetooth.BleTestSupport.storeMeter;
import static com.ot.bluetooth.BleTestSupport.tap;
import static com.ot.bluetooth.BleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ot.bluetooth.BleTestSupport;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.utils.BaseUtils;
import com.ot.ilet.rs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.BleMeter;
import standin.ModbusSlave;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ot")
public class BluetoothMainActivityTest {
    /**
     * A second meter for the save test, distinct from BleTestSupport.MAC.
     */
    private static final String MAC2 = "AA:BB:CC:DD:EE:02";

    @Before
    public void setUp() {
        BleTestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        BleTestSupport.tearDown();
    }

    @Test
    public void liveListShowsTheAdvertAndGoesOfflineAfterTenSilentSeconds() throws Exception {
        // Continuous mode: the row shows the reading (single mode shows the type's default until start).
        BaseUtils.dataCollecMode = 2;
        storeMeter(MAC, "LS-pH-01", 1);
        BleMeter meter = attachMeter(MAC, new ModbusSlave(0, 256), 1);
        // The value 7.126 and the temperature 23.4 are what the row below is checked against.
        meter.setMeasuring(80, 7.126f, 23.4f, 2, false);
        BluetoothMainActivity main = openMain();
        idle(1000);

        View row = row(main, 0);
        assertEquals("LS-pH-01", text(row, R.id.tv_name));
        // 7.126 is shown rounded to two places, which matches RsApplication's default dataDecimal
        // of 2.
        assertEquals("7.13", text(row, R.id.tv_main_data));
        assertEquals("pH", text(row, R.id.tv_data_unit));
        assertEquals("23.4", text(row, R.id.tv_temp));
        assertEquals(R.mipmap.battle_70, shadowOf(((ImageView) row.findViewById(R.id.iv_battle)).getDrawable()).getCreatedFromResId());
        DeviceDao deviceDao = new DeviceDao(RuntimeEnvironment.getApplication());
        // Receiving the advert marks the stored device online in the database.
        assertEquals(1, deviceDao.findByMac(MAC).getOnline());

        // Detaching stops the adverts, so the device goes silent.
        meter.detach();
        // Idles past the ten-second limit; the online flag can still lag behind, hence the wait
        // below.
        idle(10500);
        // The service's timer ticks each second of real time.
        waitFor(() -> deviceDao.findByMac(MAC).getOnline() == 0);
        // Extra idle time lets the list redraw after the flag changes.
        idle(600);
        row = row(main, 0);
        // An offline row shows the no-data text in place of the value, and the empty battery icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_none_data).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_main_data).getVisibility());
        assertEquals(R.mipmap.battle_0, shadowOf(((ImageView) row.findViewById(R.id.iv_battle)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void saveStoresFreshReadingsAndSkipsStaleOnes() throws Exception {
        storeMeter(MAC, "LS-pH-01", 1);
        storeMeter(MAC2, "LS-pH-02", 1);
        BleMeter meter = attachMeter(MAC, new ModbusSlave(0, 256), 1);
        meter.setMeasuring(80, 7.126f, 23.4f, 2, false);
        BleMeter silent = attachMeter(MAC2, new ModbusSlave(0, 256), 1);
        silent.setMeasuring(80, 4.0f, 20.0f, 2, false);
        BluetoothMainActivity main = openMain();
        idle(1000);
        // silent for longer than the 5 s a reading stays fresh for saving
        silent.detach();
        // MAC2 has been silent for 5.5 s, past the 5 s freshness limit, while MAC keeps
        // advertising.
        idle(5500);

        // The save button stores one row per meter with a fresh reading and confirms with the
        // tip_save_data toast.
        tap(main.findViewById(R.id.ib_save));
        assertEquals(main.getString(R.string.tip_save_data), ShadowToast.getTextOfLatestToast());
        List<DeviceDataModel> rows = readings();
        // Only MAC's row is saved; MAC2 is skipped as stale rather than saved with old values.
        assertEquals(1, rows.size());
        DeviceDataModel row = rows.get(0);
        assertEquals(MAC, row.getMac());
        assertEquals("LS-pH-01", row.getName());
        // The stored value is the float 7.126 widened to double, not the rounded text on screen,
        // hence the 1e-6 tolerance.
        assertEquals(7.126, row.getData(), 1e-6);
        assertEquals(23.4, row.getTemperature(), 1e-9);
        // way is 1 for this manual save and 2 for the rows written by auto-save in the next test.
        assertEquals(1, row.getWay());
    }

    @Test
    public void autoSaveWritesTheMeterEveryAutoSaveTimeInContinuousMode() throws Exception {
        // As the settings screen sets them: continuous mode, a row every 2 s.
        BaseUtils.dataCollecMode = 2;
        BaseUtils.autoSaveTime = 2;
        storeMeter(MAC, "LS-pH-01", 1);
        attachMeter(MAC, new ModbusSlave(0, 256), 1).setMeasuring(80, 6.5f, 21.0f, 2, false);
        Activity detail = BleTestSupport.openDetail();
        tap(detail.findViewById(R.id.ib_auto_save));
        // Tapping auto-save sets the device's stored autoSave flag to 1.
        assertEquals(1, new DeviceDao(detail).findByMac(MAC).getAutoSave());

        // At least two rows show that saving repeats, not just a single save on tap.
        waitFor(() -> readings().size() >= 2);
        for (DeviceDataModel row : readings()) {
            // Every auto-saved row carries way 2 and the meter's value 6.5.
            assertEquals(2, row.getWay());
            assertEquals(6.5, row.getData(), 1e-9);
        }
    }

    /**
     * Reads by id the text of a TextView inside a list row or a screen.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
