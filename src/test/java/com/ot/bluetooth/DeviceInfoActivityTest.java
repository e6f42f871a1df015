/*
 * Exercises the meter detail screen against attached Modbus meters. It covers a pH point
 * measurement that settles, fills the table and chart, is saved and is then deleted, and a
 * conductivity meter that is held and switched to TDS. It also covers the salt conversion and
 * deleting one meter while another keeps updating. Readings reach the screen through
 * TaskService.deviceDataMap, and the DAO is checked for what the screen stores. Tests that need
 * collect mode 2 set BaseUtils.dataCollecMode before storing meters and opening screens.
 */
package com.ot.bluetooth;

import static com.ot.bluetooth.BleTestSupport.MAC;
import static com.ot.bluetooth.BleTestSupport.attachMeter;
import static com.ot.bluetooth.BleTestSupport.idle;
import static com.ot.bluetooth.BleTestSupport.openDetail;
import static com.ot.bluetooth.BleTestSupport.readings;
import static com.ot.bluetooth.BleTestSupport.storeMeter;
import static com.ot.bluetooth.BleTestSupport.tap;
import static com.ot.bluetooth.BleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.levitnudi.legacytableview.LegacyTableView;
import com.ot.activity.BluetoothMainActivity;
import com.ot.activity.DeviceHardwareInfoActivity;
import com.ot.bluetooth.activity.DeviceInfoActivity;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.ilet.rs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BleMeter;
import standin.ModbusSlave;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ot")
public class DeviceInfoActivityTest {
    /**
     * Built on the Robolectric application, so it reads the same database the screens write.
     */
    private final DeviceDao deviceDao = new DeviceDao(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        BleTestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        BleTestSupport.tearDown();
    }

    @Test
    public void pointMeasurementReachesReadyIsTabledSavedAndTheMeterDeleted() throws Exception {
        storeMeter(MAC, "LS-pH-01", 1);
        // The meter reports 7.126 and 23.4, and the screen is expected to show "7.13", rounded to
        // two decimals, and "23.4".
        attachMeter(MAC, new ModbusSlave(0, 256), 1).setMeasuring(80, 7.126f, 23.4f, 2, false);
        Activity detail = openDetail();
        assertEquals("LS-pH-01", text(detail, R.id.tv_name));
        assertEquals("SN: 123456789", text(detail, R.id.tv_sn));
        // Single mode before start: the type's default value.
        assertEquals("7.0", text(detail, R.id.tv_main_data));

        tap(detail.findViewById(R.id.ib_start));
        // One second after start, the first rounded reading and the check mark are shown; the
        // ready mark only comes after the steady run below.
        idle(1000);
        assertEquals("7.13", text(detail, R.id.tv_main_data));
        assertEquals("23.4", text(detail, R.id.tv_temp));
        assertEquals("pH", text(detail, R.id.tv_data_unit));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_check).getVisibility());
        // 20 steady readings, one every 500 ms
        idle(10000);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_ready).getVisibility());
        // The next tick of the service puts the reading into the table and the chart.
        LegacyTableView table = detail.findViewById(R.id.table);
        // The table's first child is its header, so two children mean exactly one data row; in it,
        // column 2 holds the value and column 3 the temperature.
        waitFor(() -> table.getChildCount() == 2);
        TableRow first = (TableRow) table.getChildAt(1);
        assertEquals("7.13", ((TextView) first.getChildAt(2)).getText().toString());
        assertEquals("23.4", ((TextView) first.getChildAt(3)).getText().toString());
        LineChart chart = detail.findViewById(R.id.chart);
        // The chart's first data set gets the same rounded value, compared as a float within 1e-6.
        assertEquals(7.13f, chart.getData().getDataSetByIndex(0).getValues().get(0).getY(), 1e-6);

        tap(detail.findViewById(R.id.ib_save));
        assertEquals(1, readings().size());
        // The stored reading records way 1 for a save made with this button.
        assertEquals(1, readings().get(0).getWay());
        // Switched off: once the reading is older than 10 s, a save stores nothing.
        BleTestSupport.meters.get(0).detach();
        idle(11000);
        // Toasts are cleared so that the count below sees only what the second save shows; 11 s of
        // idle has put the last reading past the 10 s limit.
        ShadowToast.reset();
        tap(detail.findViewById(R.id.ib_save));
        assertEquals(1, readings().size());
        assertEquals(0, ShadowToast.shownToastCount());

        tap(detail.findViewById(R.id.ib_info));
        Intent info = shadowOf(detail).getNextStartedActivity();
        assertEquals(DeviceHardwareInfoActivity.class.getName(), info.getComponent().getClassName());
        // The hardware screen shows the serial alone, without the "SN: " prefix the detail screen
        // adds.
        assertEquals("123456789", text(BleTestSupport.open(info), R.id.tv_hardware_sn));

        // Delete asks first; once the positive button is clicked, the device row, the service's
        // map entry and the screen are all gone.
        tap(detail.findViewById(R.id.ib_del));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNull(deviceDao.findByMac(MAC));
        assertNull(TaskService.deviceDataMap.get(MAC));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void conductivityHoldKeepsTheValueAndThePickerShowsTds() throws Exception {
        BaseUtils.dataCollecMode = 2;
        storeMeter(MAC, "LS-COND-01", 6);
        // Type 6 reads in µS/cm, and before start the screen shows 1413 with one decimal.
        BleMeter meter = attachMeter(MAC, new ModbusSlave(0, 256), 6);
        meter.setMeasuring(80, 1413f, 25.0f, 0, false);
        Activity detail = openDetail();
        assertEquals("1413.0", text(detail, R.id.tv_main_data));
        assertEquals("µS/cm", text(detail, R.id.tv_data_unit));

        tap(detail.findViewById(R.id.ib_start));
        // Starting in this collect mode stores hold 1 on the device row and shows the hold icon,
        // so the 1200 sent next must not replace 1413.0 on screen.
        assertEquals(1, deviceDao.findByMac(MAC).getHold());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_hold).getVisibility());
        meter.setMeasuring(80, 1200f, 25.0f, 0, false);
        idle(1000);
        assertEquals("1413.0", text(detail, R.id.tv_main_data));

        tap(detail.findViewById(R.id.iv_type));
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking list item 1 and confirming stores model 1 and switches to TDS in mg/L: the held
        // 1413 becomes 706.5, half of it.
        shadowOf(picker.getListView()).performItemClick(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, deviceDao.findByMac(MAC).getM());
        assertEquals("mg/L", text(detail, R.id.tv_data_unit));
        assertEquals("706.5", text(detail, R.id.tv_main_data));

        // A new detail screen's picker starts at the stored model: confirming keeps TDS.
        Activity again = BleTestSupport.open(detail.getIntent());
        // No item is clicked here, so confirming keeps model 1 only if the picker opens at the
        // stored model.
        tap(again.findViewById(R.id.iv_type));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, deviceDao.findByMac(MAC).getM());
    }

    @Test
    public void saltModeTakesTheConductivityInMilliSiemens() {
        // Type 6 in model 3: 1288 µS/cm, that is 1.288 mS/cm, must give exactly 0.5, and ten times
        // that conductivity must give 8.4, both with zero tolerance.
        assertEquals(0.5, TypeUtils.getShowMainData(6, 3, 1288, 0).getMainData(), 0);
        assertEquals(8.4, TypeUtils.getShowMainData(6, 3, 12880, 0).getMainData(), 0);
    }

    @Test
    public void aDeletedMeterDoesNotStopTheOthersLiveUpdates() throws Exception {
        // Collect mode 2 is set before the meters are stored and the screens open.
        BaseUtils.dataCollecMode = 2;
        // The service checks its meters in hash order: ...:02 comes before ...:01.
        String deleted = "AA:BB:CC:DD:EE:02";
        storeMeter(MAC, "LS-pH-01", 1);
        storeMeter(deleted, "LS-pH-02", 1);
        // Both meters are pH meters measuring steadily, at 7.0 and 4.0, so each keeps producing
        // table rows.
        attachMeter(MAC, new ModbusSlave(0, 256), 1).setMeasuring(80, 7.0f, 25.0f, 2, false);
        attachMeter(deleted, new ModbusSlave(0, 256), 1).setMeasuring(80, 4.0f, 25.0f, 2, false);
        BluetoothMainActivity main = BleTestSupport.openMain();
        // A second of idle lets the service start checking both meters before the detail screen
        // opens on the one to delete.
        idle(1000);
        Intent intent = new Intent(main, DeviceInfoActivity.class);
        intent.putExtra("mac", deleted);
        Activity detail = BleTestSupport.open(intent);
        tap(detail.findViewById(R.id.ib_del));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        // Within the deleted meter's last 10 s the other one still gets a table row every 5 s.
        int rows = TaskService.deviceDataMap.get(MAC).getCacheShowList().size();
        // The row count is taken right after the delete; a larger count within six seconds shows
        // the service went on past the removed meter.
        idle(6000);
        waitFor(() -> TaskService.deviceDataMap.get(MAC).getCacheShowList().size() > rows);
    }

    /**
     * Same TextView text reader as in the other screen tests; the id must name a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
