/*
 * Exercises SettingActivity against the state it keeps: the "sp_dj" SharedPreferences file, static
 * fields of TemperatureUtils, BaseUtils and TaskService, and the tables behind DeviceDao and
 * DeviceDataDao. One test saves choices, resets the statics and reruns RsApplication.onCreate to
 * show they are read back. Another shows the clear-data dialog deletes readings only on confirm.
 * The last shows logout wipes settings, meters, readings and live data maps but keeps the consent
 * flag. Taps go through TestData.tap so the clock moves past the double-tap guard.
 */
package com.ot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ot.RsApplication;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.ilet.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choicesAreSavedAndReadBackAfterARestart() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1.0", text(setting, R.id.tv_version));
        // Language and auto-save rows start hidden; auto-save appears only once continuous mode is
        // chosen.
        assertEquals(View.GONE, setting.findViewById(R.id.view_language).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.view_auto_save).getVisibility());

        TestData.tap(setting.findViewById(R.id.tv_t_f));
        TestData.tap(setting.findViewById(R.id.tv_model_cont));
        assertEquals(View.VISIBLE, setting.findViewById(R.id.view_auto_save).getVisibility());
        SeekBar time = setting.findViewById(R.id.sk_time);
        // setProgress does not fire onStopTrackingTouch, so the test calls it as a finger lift
        // would, which is where 30 is saved.
        time.setProgress(30);
        setting.onStopTrackingTouch(time);

        // Restart: statics back to their initial values, then the application reads sp_dj.
        TemperatureUtils.tempUnit = 1;
        BaseUtils.dataCollecMode = 1;
        BaseUtils.autoSaveTime = 5;
        ((RsApplication) app).onCreate();
        // The saved choices come back as 2, 2 and 30 only through onCreate reading sp_dj, since
        // the statics were just reset to 1, 1 and 5.
        assertEquals(2, TemperatureUtils.tempUnit);
        assertEquals(2, BaseUtils.dataCollecMode);
        assertEquals(30, BaseUtils.autoSaveTime);

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(again.findViewById(R.id.tv_t_f).isSelected());
        assertTrue(again.findViewById(R.id.tv_model_cont).isSelected());
        // The time label is the seconds value followed by the text_second string.
        assertEquals("30" + again.getString(R.string.text_second), text(again, R.id.tv_time));
        TestData.tap(again.findViewById(R.id.tv_model_single));
        assertEquals(View.GONE, again.findViewById(R.id.view_auto_save).getVisibility());
        // Switching to single mode writes 1; the default 0 would show if the key were never
        // written.
        assertEquals(1, app.getSharedPreferences("sp_dj", Context.MODE_PRIVATE).getInt("key_data_collect_mode", 0));
    }

    @Test
    public void clearDataDeletesTheReadingsOnlyAfterYes() {
        // One reading gives exactly one day-and-meter group in findDateByDeviceList.
        TestData.reading(app, TestData.METER_A, TestData.DAY, 0, 7.01, 25);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        DeviceDataDao readings = new DeviceDataDao(app);

        TestData.tap(setting.findViewById(R.id.view_data_clear));
        // Cancel must leave the reading in place.
        TestData.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_cancel));
        assertEquals(1, readings.findDateByDeviceList().size());

        TestData.tap(setting.findViewById(R.id.view_data_clear));
        TestData.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm));
        assertTrue(readings.findDateByDeviceList().isEmpty());
        assertEquals(setting.getString(R.string.text_clear_cache_finish), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutClearsSettingsAndMetersKeepsConsentAndEndsTheApp() {
        // Consent is set in the separate "file" preferences before logout, to show logout leaves
        // it.
        app.getSharedPreferences("file", Context.MODE_PRIVATE).edit().putBoolean("AGREE", true).commit();
        app.getSharedPreferences("sp_dj", Context.MODE_PRIVATE).edit().putInt("key_temp_unit", 2).commit();
        DeviceModel meter = new DeviceModel();
        meter.setMac(TestData.METER_A);
        new DeviceDao(app).create(meter);
        TestData.reading(app, TestData.METER_A, TestData.DAY, 0, 7.01, 25);
        // Both live maps, the USB one in BaseUtils and the one in TaskService, are seeded so their
        // clearing can be seen.
        BaseUtils.usbDeviceDataMap.put(TestData.METER_B, new DeviceDataBean(TestData.METER_B, 1, 0, 0));
        TaskService.deviceDataMap.put(TestData.METER_A, new DeviceDataBean(TestData.METER_A, 1, 0, 0));
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

        TestData.tap(setting.findViewById(R.id.view_logout));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, so the asserts see the finished logout.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.getSharedPreferences("sp_dj", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("file", Context.MODE_PRIVATE).getBoolean("AGREE", false));
        assertTrue(new DeviceDao(app).findAllList().isEmpty());
        assertTrue(new DeviceDataDao(app).findDateByDeviceList().isEmpty());
        assertTrue(BaseUtils.usbDeviceDataMap.isEmpty() && TaskService.deviceDataMap.isEmpty());
        assertTrue(setting.isFinishing());
        // ShadowProcess records a kill of the app's own pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
