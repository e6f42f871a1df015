/*
 * Exercises the wired detail screen against a meter identified on the main screen. The first test
 * follows the poll-driven live value, table and chart, then hold, manual save with its age limit,
 * auto-save, the hardware-info link and delete. The second shows that without collect mode 2 set,
 * the reading appears only after ib_start. State is read from the meter's bean in
 * BaseUtils.usbDeviceDataMap, its DeviceDao row and the DeviceDataModel table, and each step waits
 * with UsbTestSupport.await because polls arrive from other threads.
 */
package com.ot.wired.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.ot.activity.DeviceHardwareInfoActivity;
import com.ot.activity.WiredMainActivity;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.DatabaseHelper;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.utils.BaseUtils;
import com.ot.wired.R;
import com.ot.wired.UsbTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.MeterProfile;
import standin.ModbusSlave;

/**
 * The wired detail screen, opened by a row tap while the meter stand-in is polled.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        UsbTestSupport.tearDown();
    }

    @Test
    public void detailShowsReadingsHoldsSavesAutoSavesAndDeletes() throws Exception {
        // Collect mode 2 must be in sp_dj before openMain, since WiredMainActivity reads it in
        // onCreate; commit writes it before that call.
        app.getSharedPreferences("sp_dj", 0).edit().putInt("key_data_collect_mode", 2).commit();
        ModbusSlave slave = MeterProfile.meter(1, 1);
        WiredMainActivity main = UsbTestSupport.openMain(slave);
        DeviceInfoActivity info = UsbTestSupport.openDetail(main);
        DeviceDataBean bean = BaseUtils.usbDeviceDataMap.get(MeterProfile.MAC);
        assertEquals("LS-pH-01", text(info, R.id.tv_name));
        assertEquals("SN: " + MeterProfile.SERIAL_NUMBER, text(info, R.id.tv_sn));

        // Each poll posts 201: the live block, the table and the chart follow it.
        UsbTestSupport.await("first poll", () -> bean.getUpdateTime() > 0);
        // Child 0 of the table is taken as its header, so more than one child means at least one
        // data row.
        UsbTestSupport.await("table", () -> ((ViewGroup) info.findViewById(R.id.table)).getChildCount() > 1);
        // The detail screen rounds to two decimals, 6.8612 shown as 6.86, and the table's column 2
        // uses the same text.
        assertEquals("6.86", text(info, R.id.tv_main_data));
        assertEquals("24.6", text(info, R.id.tv_temp));
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) info.findViewById(R.id.table)).getChildAt(1);
        assertEquals("6.86", ((TextView) firstRow.getChildAt(2)).getText().toString());
        LineChart chart = info.findViewById(R.id.chart);
        // The chart keeps the unrounded 6.8612.
        assertEquals(6.8612f, chart.getData().getDataSetByIndex(0).getValues().get(0).getY(), 1e-4);

        // Hold keeps the shown value while the meter changes.
        UsbTestSupport.tap(info.findViewById(R.id.ib_start));
        // Hold is stored on the device's database row as well as applied to the bean.
        assertEquals(1, new DeviceDao(app).findByMac(MeterProfile.MAC).getHold());
        long held = bean.getUpdateTime();
        MeterProfile.setFloat(slave, 0x00, 7.5f);
        UsbTestSupport.await("poll while held", () -> bean.getUpdateTime() > held);
        // A poll has run since hold began and the slave now holds 7.5, yet the bean still carries
        // 6.8612.
        assertEquals(6.8612f, bean.getData(), 1e-6);
        UsbTestSupport.tap(info.findViewById(R.id.ib_start));
        // Releasing clears hold on the bean, and the next poll brings 7.5.
        assertEquals(0, bean.getHold());
        UsbTestSupport.await("poll after hold", () -> bean.getData() == 7.5f);

        UsbTestSupport.tap(info.findViewById(R.id.ib_save));
        // Way 1 rows are the manual saves.
        assertEquals(1, savedRows(1).size());
        // A reading over 10 s old (a meter that stopped answering) is not saved.
        long last = bean.getUpdateTime();
        UsbTestSupport.await("a poll", () -> bean.getUpdateTime() > last);
        // Waiting for a fresh poll first leaves about one poll interval before the next one, so
        // the backdated time survives until the tap. 11 s puts the reading over the 10 s age
        // limit.
        bean.setUpdateTime(bean.getUpdateTime() - 11000);
        ShadowToast.reset();
        UsbTestSupport.tap(info.findViewById(R.id.ib_save));
        assertEquals(1, savedRows(1).size());
        // Toasts are reset just before the tap, so a count of 0 shows the rejected save shows no
        // toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // Auto-save on: the service's timer stores way-2 rows every key_auto_save_time (5 s).
        UsbTestSupport.tap(info.findViewById(R.id.ib_auto_save));
        assertEquals(1, new DeviceDao(app).findByMac(MeterProfile.MAC).getAutoSave());
        // Way 2 rows come from the service's timer; at 5 s apart, the first should arrive within
        // await's 15 s.
        UsbTestSupport.await("auto-save", () -> !savedRows(2).isEmpty());
        assertEquals(7.5f, savedRows(2).get(0).getData(), 1e-6);

        UsbTestSupport.tap(info.findViewById(R.id.ib_info));
        Intent hardware = shadowOf(info).getNextStartedActivity();
        assertEquals(DeviceHardwareInfoActivity.class.getName(), hardware.getComponent().getClassName());
        // The hardware screen is asked for and gets the meter's MAC as the mac extra; it is not
        // started here.
        assertEquals(MeterProfile.MAC, hardware.getStringExtra("mac"));

        UsbTestSupport.tap(info.findViewById(R.id.ib_del));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming removes the DAO row and the map entry and finishes the screen.
        UsbTestSupport.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(new DeviceDao(app).findByMac(MeterProfile.MAC));
        assertFalse(BaseUtils.usbDeviceDataMap.containsKey(MeterProfile.MAC));
        assertTrue(info.isFinishing());
    }

    @Test
    public void pointModeShowsTheMeasurementAfterStart() {
        WiredMainActivity main = UsbTestSupport.openMain(MeterProfile.meter(1, 1));
        DeviceInfoActivity info = UsbTestSupport.openDetail(main);
        View start = info.findViewById(R.id.ib_start);
        // ib_start becomes enabled after the first poll, so the test waits for that.
        UsbTestSupport.await("first poll", start::isEnabled);
        // Before start the type's default value and 25 degrees are shown.
        assertEquals("7.0", text(info, R.id.tv_main_data));
        assertEquals("25.0", text(info, R.id.tv_temp));

        UsbTestSupport.tap(start);
        // The button stays disabled while the measurement runs.
        assertFalse(start.isEnabled());
        UsbTestSupport.await("measurement", () -> text(info, R.id.tv_main_data).equals("6.86"));
        assertEquals("24.6", text(info, R.id.tv_temp));
    }

    private List<DeviceDataModel> savedRows(int way) {
        try {
            // Rows are selected by their way column, and the DAO's checked exception is rethrown
            // unchecked so that lambdas passed to await can call this method.
            return DatabaseHelper.getInstance(app).getDao(DeviceDataModel.class).queryForEq("way", way);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String text(DeviceInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }
}
