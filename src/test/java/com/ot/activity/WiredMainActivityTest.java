/*
 * Runs WiredMainActivity's USB flow end to end. UsbTestSupport attaches a ModbusSlave built by
 * MeterProfile as a USB meter and opens the main screen from the attach intent. Registers set on
 * the slave beforehand steer identification and polling. Background results are awaited with
 * UsbTestSupport.await and read from the DeviceDao and DeviceDataModel tables, the static fields
 * of Common and BaseUtils, toasts and the device list row.
 */
package com.ot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ot.common.db.DatabaseHelper;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.ilet.rs.R;
import com.ot.wired.UsbTestSupport;
import com.ot.wired.activity.DeviceConnectForAutoReadActivity;
import com.ot.wired.utils.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.zenmerel.uartlib.WCHUARTManager;
import standin.MeterProfile;
import standin.ModbusSlave;

/**
 * The USB jobs of the main wired screen, run from the attach intent against the USB meter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WiredMainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // @After runs after every test, passed or failed; the unplug test also calls it partway
        // through before starting a second session.
        UsbTestSupport.tearDown();
    }

    @Test
    public void attachIdentifiesNewMeterStoresAndListsIt() {
        // meter(1, 1) gives a meter the app stores with type 1; register 0x73 set to 3 is expected
        // back as Common.mainDataDecimalCount.
        ModbusSlave slave = MeterProfile.meter(1, 1);
        slave.setRegister(0x73, 3);
        WiredMainActivity main = UsbTestSupport.openMain(slave);

        // Identification needs the WCHUARTManager connection to the attached device to be open.
        assertTrue(WCHUARTManager.getInstance().isConnected(UsbTestSupport.meter().getDevice()));
        List<DeviceModel> stored = new DeviceDao(app).findAllList();
        assertEquals(1, stored.size());
        // One DeviceModel holds everything read during identification: name, type, k, temperature
        // mode, firmware, hardware type and serial number.
        DeviceModel meter = stored.get(0);
        assertEquals(MeterProfile.MAC, meter.getMac());
        assertEquals("LS-pH-01", meter.getName());
        assertEquals(1, meter.getType());
        assertEquals(1, meter.getK());
        assertEquals(1, meter.getTempMode());
        assertEquals("1.7.9", meter.getFirmwareVersion());
        assertEquals(MeterProfile.HARDWARE_TYPE, meter.getHardwareType());
        assertEquals(MeterProfile.SERIAL_NUMBER, meter.getHardwareSn());
        assertEquals(3, Common.mainDataDecimalCount);
        View row = UsbTestSupport.row(main);
        assertEquals("LS-pH-01", text(row, R.id.tv_name));
        assertEquals("pH", text(row, R.id.tv_data_unit));
    }

    @Test
    public void knownMeterIsUpdatedNotAddedAgain() {
        // A meter with this MAC is stored first, with a user-chosen name and an old updateTime of
        // 1000.
        DeviceModel known = new DeviceModel();
        known.setMac(MeterProfile.MAC);
        known.setName("Tank 3");
        known.setType(1);
        known.setUpdateTime(1000L);
        new DeviceDao(app).create(known);
        ModbusSlave slave = MeterProfile.meter(1, 1);
        // Register 0x17 set to 0 makes the stored tempMode 0, against the 1 seen in the first
        // test.
        slave.setRegister(0x17, 0);

        UsbTestSupport.openMain(slave);

        List<DeviceModel> stored = new DeviceDao(app).findAllList();
        // Still one row: the existing record is updated in place, keeping its name while
        // updateTime moves past 1000.
        assertEquals(1, stored.size());
        assertEquals("Tank 3", stored.get(0).getName());
        assertTrue(stored.get(0).getUpdateTime() > 1000L);
        assertEquals(0, stored.get(0).getTempMode());
    }

    @Test
    public void unknownTypeShowsToastAndStoresNothing() {
        // meter(1, 9) gives a type the app does not accept.
        WiredMainActivity main = UsbTestSupport.attach(MeterProfile.meter(1, 9));

        String unknown = app.getString(R.string.text_unknow_device);
        // await polls until the unknown-device toast is the latest one.
        UsbTestSupport.await("toast", () -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new DeviceDao(app).findAllList().isEmpty());
        // A rejected meter leaves Common.serialModel at 0.
        assertEquals(0, Common.serialModel);
        // Only the list's footer is left.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rv_device)).getAdapter().getItemCount());
    }

    @Test
    public void pollingShowsReadingOnRowAndSaveStoresIt() throws Exception {
        // Continuous collection mode is written to sp_dj before the screen opens, so polling
        // starts with it.
        continuousMode();
        ModbusSlave slave = MeterProfile.meter(1, 1);
        WiredMainActivity main = UsbTestSupport.openMain(slave);
        // The row's main-data text stays empty until the first poll lands.
        UsbTestSupport.await("first poll", () -> !text(UsbTestSupport.row(main), R.id.tv_main_data).isEmpty());
        View row = UsbTestSupport.row(main);
        assertEquals("6.86", text(row, R.id.tv_main_data));
        assertEquals("24.6", text(row, R.id.tv_temp));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_none_battle).getVisibility());
        // The battery level is kept in BaseUtils.usbDeviceDataMap under the meter's MAC.
        assertEquals(88, BaseUtils.usbDeviceDataMap.get(MeterProfile.MAC).getBattle());

        // A new value at register 0x00 must show on the next poll, rounded for display: 7.0213 is
        // shown as "7.02".
        MeterProfile.setFloat(slave, 0x00, 7.0213f);
        UsbTestSupport.await("next poll", () -> text(UsbTestSupport.row(main), R.id.tv_main_data).equals("7.02"));

        UsbTestSupport.tap(main.findViewById(R.id.ib_save));
        assertEquals(app.getString(R.string.tip_manual_save_data), ShadowToast.getTextOfLatestToast());
        List<DeviceDataModel> saved = savedRows();
        assertEquals(1, saved.size());
        // A manual save is expected to store way 1.
        assertEquals(1, saved.get(0).getWay());
        // The stored reading keeps full precision, 7.0213, while the row shows 7.02.
        assertEquals(7.0213f, saved.get(0).getData(), 1e-6);
        assertEquals(24.6f, saved.get(0).getTemperature(), 1e-6);
        assertEquals("LS-pH-01", saved.get(0).getName());
    }

    @Test
    public void flatBatteryShowsNoReadingAndIsNotSaved() throws Exception {
        continuousMode();
        ModbusSlave slave = MeterProfile.meter(1, 1);
        // With register 0x80 set to 0.0, the row's tv_none_battle view becomes visible, which the
        // await below waits for.
        MeterProfile.setFloat(slave, 0x80, 0f);
        WiredMainActivity main = UsbTestSupport.openMain(slave);
        UsbTestSupport.await("first poll", () -> UsbTestSupport.row(main).findViewById(R.id.tv_none_battle).getVisibility() == View.VISIBLE);

        UsbTestSupport.tap(main.findViewById(R.id.ib_save));
        // Save stores nothing while that indicator is shown.
        assertTrue(savedRows().isEmpty());
    }

    @Test
    public void unplugClosesPortAndOpenScreensAndReturnsToBluetooth() throws Exception {
        WiredMainActivity main = UsbTestSupport.openMain(MeterProfile.meter(1, 1));
        // Detail, read and settings screens are opened on top of the main screen so unplug must
        // close all three.
        DeviceConnectForAutoReadActivity read = UsbTestSupport.openReadScreen(UsbTestSupport.openDetail(main));
        UsbTestSupport.tap(read.findViewById(R.id.bt_setting));
        com.ot.activity.connected.DeviceSettingActivity settings =
                UsbTestSupport.follow(read, com.ot.activity.connected.DeviceSettingActivity.class);

        UsbTestSupport.meter().detach(app);
        // Idling delivers the detach to each open screen before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings.isFinishing());
        assertTrue(read.isFinishing());
        assertTrue(main.isFinishing());
        // The main screen hands over to BluetoothMainActivity as it finishes.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothMainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(WCHUARTManager.getInstance().isConnected(UsbTestSupport.meter().getDevice()));
        assertEquals(0, Common.serialModel);

        // The first session's screens are destroyed; a second meter's session ends on unplug too.
        UsbTestSupport.tearDown();
        // A type-6 meter checks that unplug handling is not tied to the pH meter's session.
        WiredMainActivity second = UsbTestSupport.openMain(MeterProfile.meter(1, 6));
        UsbTestSupport.meter().detach(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertEquals(BluetoothMainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertFalse(WCHUARTManager.getInstance().isConnected(UsbTestSupport.meter().getDevice()));
    }

    @Test
    public void grantedPermissionOpensTheMeterAndAnAttachLeavesTheScreenFree() {
        // Attached with false; the first open attempt, seen as Common.selectUsbDevice being set,
        // happens before the grant below.
        WiredMainActivity main = UsbTestSupport.attach(MeterProfile.meter(1, 1), false);
        UsbDevice device = UsbTestSupport.meter().getDevice();
        UsbTestSupport.await("the first open", () -> Common.selectUsbDevice != null);
        // The user grants the permission in the system dialog.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // The broadcast uses the library's permission action and is limited to this app's package,
        // carrying the device and a granted flag.
        app.sendBroadcast(new Intent("cn.zenmerel.uartlib.permission").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Identification reaching serialModel 1 after the grant proves the granted path reopens
        // the meter.
        UsbTestSupport.await("identification", () -> Common.serialModel == 1);
        assertEquals(1, new DeviceDao(app).findAllList().size());

        // open() waits at least 500 ms, on its worker and not on the main thread.
        long start = System.nanoTime();
        UsbTestSupport.controllerOf(main).newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // 500_000_000 ns is 500 ms; newIntent must return faster than that.
        assertTrue(System.nanoTime() - start < 500_000_000L);
    }

    private void continuousMode() {
        // Mode 0 is MODE_PRIVATE; 2 is the value SettingActivity stores for continuous mode.
        app.getSharedPreferences("sp_dj", 0).edit().putInt("key_data_collect_mode", 2).commit();
    }

    private List<DeviceDataModel> savedRows() throws Exception {
        // Reads every row straight through DatabaseHelper's DAO, with no day or meter filter.
        return DatabaseHelper.getInstance(app).getDao(DeviceDataModel.class).queryForAll();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
