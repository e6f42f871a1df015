package com.ot.wired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ot.activity.WiredMainActivity;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.utils.BaseUtils;
import com.ot.wired.activity.DeviceConnectForAutoReadActivity;
import com.ot.wired.activity.DeviceInfoActivity;
import com.ot.wired.service.UsbService;
import com.ot.wired.utils.Common;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.ModbusSlave;
import standin.UsbMeter;

/**
 * Drives the app's USB jobs in Robolectric tests against the USB meter stand-in (UsbMeter over a
 * ModbusSlave, e.g. standin.MeterProfile.meter(1, typeCode); the slave id the app talks to is 1).
 * <pre>
 *   WiredMainActivity main = UsbTestSupport.openMain(MeterProfile.meter(1, 1)); // identified, polling
 *   DeviceInfoActivity info = UsbTestSupport.openDetail(main);                  // row tap
 *   DeviceConnectForAutoReadActivity read = UsbTestSupport.openReadScreen(info); // first reading shown
 *   UsbTestSupport.tap(read.findViewById(R.id.bt_setting));
 *   DeviceSettingActivity settings = UsbTestSupport.follow(read, DeviceSettingActivity.class);
 *   UsbTestSupport.await("settings read", () -> ...);  // replies arrive on the library's thread
 *   &#64;After: UsbTestSupport.tearDown();
 * </pre>
 * Robolectric does not create a bound service, so the UsbService the activity binds is created
 * here and handed to the binding. Settings read by WiredMainActivity.onCreate (shared preferences
 * "sp_dj") must be written before openMain. tearDown destroys what was opened and resets the
 * static state these jobs touch, and runs what the main looper still holds.
 */
public class UsbTestSupport {
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    private static final List<ActivityController<?>> opened = new ArrayList<>();
    private static ServiceController<UsbService> service;
    private static UsbMeter meter;

    /**
     * Plugs in a meter answering from slave, as attach() does, then waits for identification and
     * the meter's row (the list reloads on the main thread after serialModel is set).
     */
    public static WiredMainActivity openMain(ModbusSlave slave) {
        WiredMainActivity main = attach(slave);
        await("identification", () -> Common.serialModel == 1 && row(main) != null && row(main).findViewById(R.id.tv_name) != null);
        return main;
    }

    /**
     * Plugs in a meter answering from slave (with the app's USB permission) and starts the activity
     * the manifest picks for the attach intent, with UsbService bound. The activity opens the port
     * and starts identification on its worker, so this returns before that is done.
     */
    public static WiredMainActivity attach(ModbusSlave slave) {
        return attach(slave, true);
    }

    /** As attach(slave), with or without the app's USB permission. */
    public static WiredMainActivity attach(ModbusSlave slave, boolean permission) {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's part, USB host support among it (without it the activity ends the process).
        Host.prepare(app);
        meter = new UsbMeter(DEVICE_NAME, slave);
        meter.attach(app, permission);
        service = Host.bind(app, UsbService.class);
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, meter.getDevice());
        intent.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name));
        assertEquals(WiredMainActivity.class.getName(), intent.getComponent().getClassName());
        return start(WiredMainActivity.class, intent);
    }

    /**
     * Taps the detail screen's ib_connect and waits until the read screen it opens shows its first
     * reading. The detail screen stays below it, paused and stopped, as on a device; to come back,
     * controllerOf(info).restart().start().resume().
     */
    public static DeviceConnectForAutoReadActivity openReadScreen(DeviceInfoActivity info) {
        // Polls and the read screen's requests share the service's one request slot, and a reply
        // is parsed as whatever was asked last: tap right after a poll has ended.
        DeviceDataBean bean = BaseUtils.usbDeviceDataMap.get(Common.tempMac);
        long last = bean.getUpdateTime();
        await("a poll", () -> bean.getUpdateTime() > last);
        tap(info.findViewById(R.id.ib_connect));
        controllerOf(info).pause().stop();
        DeviceConnectForAutoReadActivity read = follow(info, DeviceConnectForAutoReadActivity.class);
        TextView value = read.findViewById(R.id.tv_main_data);
        await("first reading", () -> value.getText().length() > 0);
        return read;
    }

    /** Taps the first row of the main list and opens the wired detail screen it starts. */
    public static DeviceInfoActivity openDetail(WiredMainActivity main) {
        tap(row(main));
        controllerOf(main).pause().stop();
        return follow(main, DeviceInfoActivity.class);
    }

    /** The first row of the main list, laid out. */
    public static View row(Activity main) {
        RecyclerView list = main.findViewById(R.id.rv_device);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0);
    }

    /** Starts the activity that from asked for last; it must be of class cls. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** The controller of an activity opened here, to move it through its lifecycle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new IllegalArgumentException(activity + " was not opened here");
    }

    /** A tap past the app's 500 ms double-tap guard; main-thread work it posts is run. */
    public static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until condition holds (replies and the 1.99 s poll come from other
     * threads); fails after 15 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The meter plugged in by the last attach. */
    public static UsbMeter meter() {
        return meter;
    }

    /** For @After: destroys what was opened and resets the shared state. */
    public static void tearDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        opened.clear();
        if (service != null) {
            service.destroy();
            service = null;
        }
        BaseUtils.usbDeviceDataMap.clear();
        UsbService.selectMac = "";
        Common.tempMac = "";
        Common.serialModel = 0;
        Common.selectUsbDevice = null;
        Common.usbListener = null;
        Common.mainDataDecimalCount = 2;
        // A reply thread may have posted an event for a main-thread subscriber after the test's
        // last idle. EventBus then waits for its handler message, which Robolectric drops before
        // the next test, and would deliver no event from another thread in this JVM again. With
        // nothing subscribed any more, the message is run here.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        opened.add(controller);
        return controller.setup().get();
    }
}
