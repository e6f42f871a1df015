package com.ot.wired.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import cn.zenmerel.uartlib.WCHUARTManager;

import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.ilet.rs.R;
import com.ot.wired.UsbTestSupport;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Host;
import standin.MeterProfile;
import standin.ModbusSlave;
import standin.UsbMeter;

/**
 * The old all-in-one wired screen, on the stand-in meter: it opens the port itself, identifies the
 * meter, its old DeviceAdapter binds the meter's row, and a tap on the row opens the detail screen.
 * It writes the settings screen's values to the meter and closes the port when it is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        UsbTestSupport.tearDown();
    }

    @Test
    public void attachIdentifiesTheMeterBindsItsRowOpensItsDetailWritesSettingsAndClosesThePort() throws Exception {
        BaseUtils.dataCollecMode = 2;
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        ModbusSlave slave = MeterProfile.meter(1, 1);
        UsbMeter meter = new UsbMeter(UsbTestSupport.DEVICE_NAME, slave);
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

        // The settings screen's write, in the manual mode, right after a poll has ended.
        DeviceDataBean bean = BaseUtils.usbDeviceDataMap.get(MeterProfile.MAC);
        long last = bean.getUpdateTime();
        UsbTestSupport.await("a poll", () -> bean.getUpdateTime() > last);
        Intent write = new Intent("android.intent.action.main.BaseReceiver").putExtra("command", 2000)
                .putExtra("tempModel", 0).putExtra("shutdownTime", 3600).putExtra("manualTemp", 30.5f);
        EventBus.getDefault().post(new CommonMessageEvent(write.getAction(), write));
        UsbTestSupport.await("the settings write", () -> slave.getRegister(0x4E) == 0x37);
        assertEquals(0, slave.getRegister(0x17));
        assertEquals(3600, slave.getRegister(0x4C));
        assertEquals(30.5f, MeterProfile.getFloat(slave, 0x18), 0f);

        // Closing the screen closes the port.
        controller.pause().stop().destroy();
        assertFalse(WCHUARTManager.getInstance().isConnected(meter.getDevice()));
    }
}
