/*
 * Robolectric tests that start the app through its manifest. One checks that the launcher activity
 * opens with the privacy consent dialog. The other stores one device, fills both live-data maps
 * and binds UsbService, then builds and resumes every declared activity with the same extras.
 * tearDown pauses, stops and destroys every screen that was set up, destroys the service and
 * empties the static maps, so the next test starts with them empty.
 */
package com.ot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.ot.activity.WelActivity;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.wired.service.UsbService;
import com.ot.ilet.rs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

/**
 * The app as the manifest joins it: the launcher, and every declared screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private ServiceController<UsbService> usbService;

    @After
    public void tearDown() throws Exception {
        for (ActivityController<? extends Activity> screen : screens) {
            // Reverse lifecycle order after setup, so each activity's teardown code runs.
            screen.pause().stop().destroy();
        }
        if (usbService != null) {
            usbService.destroy();
        }
        TaskService.deviceDataMap.clear();
        BaseUtils.usbDeviceDataMap.clear();
    }

    @Test
    public void launcherShowsConsent() throws Exception {
        // Under Robolectric the application is TestRsApplication, which is a subclass of
        // RsApplication.
        assertTrue(app instanceof RsApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelActivity.class.getName(), launch.getComponent().getClassName());

        screens.add(Robolectric.buildActivity(WelActivity.class, launch).setup());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.tv_title);
        assertEquals(app.getString(R.string.text_privacy_policy), title.getText().toString());
    }

    @Test
    public void everyScreenResumes() throws Exception {
        String mac = "AA:BB:CC:00:00:01";
        DeviceModel device = new DeviceModel();
        device.setMac(mac);
        device.setName("LS-pH-01");
        device.setType(1);
        new DeviceDao(app).create(device);
        // Both maps get an entry for the stored MAC, so screens reading either the Bluetooth or
        // the wired data find it.
        TaskService.deviceDataMap.put(mac, new DeviceDataBean(mac, 1, 1, 0));
        BaseUtils.usbDeviceDataMap.put(mac, new DeviceDataBean(mac, 1, 1, 0));

        Host.prepare(app);
        // Bound before the loop, so screens that bind to UsbService find it already running.
        usbService = Host.bind(app, UsbService.class);
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Pins the count of declared activities, so an added or removed screen makes this test
        // fail until the number is changed.
        assertEquals(21, activities.length);
        for (ActivityInfo info : activities) {
            // The same extras go to every screen: the stored MAC and a dayTime of 19724.
            Intent intent = new Intent().putExtra("mac", mac).putExtra("dayTime", 19724L);
            Class<? extends Activity> screen = Class.forName(info.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            screens.add(controller);
            // One second of main-looper time lets posted work and short delays run before the
            // check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Fails with the activity's name if a screen has no window decor view.
            assertNotNull(info.name, controller.get().getWindow().getDecorView());
        }
    }
}
