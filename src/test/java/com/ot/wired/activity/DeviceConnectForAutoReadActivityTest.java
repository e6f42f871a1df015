/*
 * Drives the read screen end to end through UsbTestSupport. A meter from MeterProfile is
 * identified on the main screen, then its detail screen and the read screen are opened, and
 * assertions follow the shown values as the slave's registers change. The first test covers the
 * first reading, a manual re-read, auto read, and polling resuming on the detail screen after
 * leaving. The second uses a type-7 meter and listens on EventBus for the service's 1011 reply to
 * check its k value.
 */
package com.ot.wired.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Button;
import android.widget.TextView;

import com.ot.activity.WiredMainActivity;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.wired.R;
import com.ot.wired.UsbTestSupport;
import com.ot.wired.utils.Common;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MeterProfile;
import standin.ModbusSlave;

/**
 * The wired read screen, opened from the detail screen's ib_connect against the meter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectForAutoReadActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Replies replies = new Replies();

    @After
    public void tearDown() throws Exception {
        // Unregistering comes before UsbTestSupport.tearDown, so the listener is gone when that
        // method runs the main looper's pending event messages.
        EventBus.getDefault().unregister(replies);
        UsbTestSupport.tearDown();
    }

    @Test
    public void readScreenPausesPollingReadsMeterAndGivesPollingBack() {
        ModbusSlave slave = MeterProfile.meter(1, 1);
        WiredMainActivity main = UsbTestSupport.openMain(slave);
        DeviceInfoActivity info = UsbTestSupport.openDetail(main);
        DeviceConnectForAutoReadActivity read = UsbTestSupport.openReadScreen(info);

        // Opening the read screen moves Common.serialModel from 1, which openMain waited for, to
        // 2; the end of the test checks that it returns to 1.
        assertEquals(2, Common.serialModel);
        assertEquals(app.getString(R.string.text_voltage), text(read, R.id.tv_value_title));
        // The read screen shows four decimals, 6.8612, where the detail screen shows the same
        // reading as 6.86.
        assertEquals("6.8612", text(read, R.id.tv_main_data));
        assertEquals("24.6", text(read, R.id.tv_temperature));
        assertEquals("10.5mV", text(read, R.id.tv_voltage));

        // The float at register 0x00 now reads 7.25 and ib_scan asks once. The expected text is
        // "7.25", not padded to four decimals.
        MeterProfile.setFloat(slave, 0x00, 7.25f);
        UsbTestSupport.tap(read.findViewById(R.id.ib_scan));
        UsbTestSupport.await("re-read", () -> text(read, R.id.tv_main_data).equals("7.25"));

        // Auto read: the screen asks again every 4 s until switched off.
        Button readWay = read.findViewById(R.id.bt_set_read_way);
        // The first tap turns auto read on, and the button then carries the manual-read label.
        UsbTestSupport.tap(readWay);
        assertEquals(app.getString(R.string.text_read_manual), readWay.getText().toString());
        MeterProfile.setFloat(slave, 0x00, 7.5f);
        // No tap comes before this wait, so 7.5 can only arrive through the auto-read requests,
        // well within await's 15 s.
        UsbTestSupport.await("auto read", () -> text(read, R.id.tv_main_data).equals("7.5"));
        UsbTestSupport.tap(readWay);
        assertEquals(app.getString(R.string.text_read_auto), readWay.getText().toString());

        UsbTestSupport.tap(read.findViewById(R.id.ib_back));
        assertTrue(read.isFinishing());
        // This brings the detail screen back the way Android would after the read screen finishes;
        // that is what restores serialModel 1 and polling.
        UsbTestSupport.controllerOf(info).restart().start().resume();
        assertEquals(1, Common.serialModel);
        DeviceDataBean bean = BaseUtils.usbDeviceDataMap.get(MeterProfile.MAC);
        // Polling has resumed once the map's bean carries 7.5, the value last written to the
        // slave.
        UsbTestSupport.await("polling again", () -> bean.getData() == 7.5f);
    }

    @Test
    public void conductivityMeterSkipsDecimalsAndReadsK() {
        EventBus.getDefault().register(replies);
        ModbusSlave slave = MeterProfile.meter(1, 7);
        // Register 0x73 holds 3, not the default 2 of Common.mainDataDecimalCount, so the later
        // assertion of 2 shows that identifying this type does not take the value over.
        slave.setRegister(0x73, 3);
        WiredMainActivity main = UsbTestSupport.openMain(slave);
        DeviceModel stored = new DeviceDao(app).findByMac(MeterProfile.MAC);
        // Type code 7 on the meter is stored as device type 6, and its K as 7.
        assertEquals(6, stored.getType());
        assertEquals(7, stored.getK());
        assertEquals(2, Common.mainDataDecimalCount);

        DeviceConnectForAutoReadActivity read = UsbTestSupport.openReadScreen(UsbTestSupport.openDetail(main));
        assertEquals(app.getString(R.string.text_conduction_1r), text(read, R.id.tv_value_title));
        assertEquals("10.5µS", text(read, R.id.tv_voltage));
        // The reply arrives on another thread, so the test waits for it; the k extra of that 1011
        // reply must equal the stored K.
        UsbTestSupport.await("reading reply", () -> replies.last != null);
        assertEquals(7, replies.last.getIntent().getSerializableExtra("k"));
    }

    /** Keeps the service's last reading reply (1011). */
    public static class Replies {
        /**
         * Written from the thread that posts the event and read from the test thread inside await,
         * hence volatile.
         */
        volatile WiredCommonMessageEvent last;

        @Subscribe
        public void onMessageEvent(WiredCommonMessageEvent event) {
            // Only command 1011 is kept. Other events of this type are ignored, and so is an event
            // with no command extra, which reads as 0.
            if (event.getIntent().getIntExtra("command", 0) == 1011) {
                last = event;
            }
        }
    }

    private static String text(DeviceConnectForAutoReadActivity read, int id) {
        return ((TextView) read.findViewById(id)).getText().toString();
    }
}
