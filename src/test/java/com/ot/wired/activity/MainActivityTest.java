package com.ot.wired.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.ot.common.utils.BaseUtil;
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
 * meter and its old DeviceAdapter binds the meter's row.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        BaseUtil.usbDeviceDataMap.clear();
    }

    @Test
    public void attachIdentifiesTheMeterAndBindsItsRow() throws Exception {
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
    }
}
