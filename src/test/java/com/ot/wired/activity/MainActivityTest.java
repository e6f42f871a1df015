package com.ot.wired.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.ot.common.utils.BaseUtils;
import com.ot.ilet.rs.R;
import com.ot.wired.UsbTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Host;
import standin.MeterProfile;
import standin.UsbMeter;

/**
 * The old all-in-one wired screen, on the stand-in meter: it opens the port itself, identifies the
 * meter, its old DeviceAdapter binds the meter's row, and a tap on the row opens the detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        UsbTestSupport.tearDown();
    }

    @Test
    public void attachIdentifiesTheMeterBindsItsRowAndOpensItsDetail() throws Exception {
        BaseUtils.dataCollecMode = 2;
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        UsbMeter meter = new UsbMeter(UsbTestSupport.DEVICE_NAME, MeterProfile.meter(1, 1));
        meter.attach(app, true);
        Intent attach = new Intent(app, MainActivity.class).setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        controller = Robolectric.buildActivity(MainActivity.class, attach).setup();

        // The list always ends with its footer (the add button); the meter's row comes before it.
        UsbTestSupport.await("the meter's row", () -> UsbTestSupport.row(controller.get()).findViewById(R.id.tv_name) != null);
        TextView name = UsbTestSupport.row(controller.get()).findViewById(R.id.tv_name);
        assertEquals("LS-pH-01", name.getText().toString());

        // A row tap opens the detail screen on the meter's live reading.
        UsbTestSupport.await("a reading", () -> BaseUtils.usbDeviceDataMap.get(MeterProfile.MAC).getUpdateTime() > 0);
        UsbTestSupport.tap(UsbTestSupport.row(controller.get()));
        DeviceInfoActivity detail = UsbTestSupport.follow(controller.get(), DeviceInfoActivity.class);
        assertFalse(detail.isFinishing());
        assertEquals("6.86", ((TextView) detail.findViewById(R.id.tv_main_data)).getText().toString());
    }
}
