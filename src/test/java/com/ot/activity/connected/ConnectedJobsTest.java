/*
 * Drives the meter's settings screen and its calibration screens through the same test bodies,
 * once over Bluetooth and once over USB. The constructor picks the link from the runner's
 * parameter, and each helper (open, follow, tap, waitFor, tearDown) branches on that flag to
 * BleTestSupport or UsbTestSupport. A test builds a ModbusSlave for a meter type, connects through
 * the link, and taps a button on the connected screen. It then fills in the dialogs that open and
 * checks what was written into the slave's registers. setUp overwrites shared static fields in
 * BaseUtils and TemperatureUtils, and tearDown puts the saved values back.
 */
package com.ot.activity.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.ot.R;
import com.ot.bluetooth.BleTestSupport;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.wired.UsbTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MeterProfile;
import standin.ModbusSlave;

/**
 * The settings and calibration jobs, each from its button on the connected screen, against the
 * meter stand-in over Bluetooth (BleTestSupport) and over USB (UsbTestSupport).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ConnectedJobsTest {

    /**
     * Each array becomes one constructor call, and "{0}" puts "ble" or "usb" into every test's
     * name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> links() {
        return Arrays.asList(new Object[]{"ble"}, new Object[]{"usb"});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fixed for the instance; true routes every helper to BleTestSupport, false to UsbTestSupport.
     */
    private final boolean ble;
    /**
     * Each test must assign this before calling open, since open hands it to the link helpers as
     * the meter to connect to.
     */
    private ModbusSlave slave;
    /**
     * The connected screen; tests tap its bt_cal again after a calibration screen closes to start
     * a second job.
     */
    private Activity link;
    /**
     * Values of the static settings as found before the test, restored in tearDown.
     */
    private int calTestTimes, calWaitTimes, tempUnit;

    public ConnectedJobsTest(String link) {
        // Any parameter other than "ble" means USB.
        ble = link.equals("ble");
    }

    @Before
    public void setUp() {
        if (ble) {
            BleTestSupport.setUp();
            // As BluetoothMainActivity does before any meter is connected.
            BleManager.getInstance().init(app);
            BleManager.getInstance().setOperateTimeout(3000);
        }
        // Saved before being overwritten so tearDown can restore them for later tests in the same
        // process.
        calTestTimes = BaseUtils.calTestTimes;
        calWaitTimes = BaseUtils.calWaitTimes;
        tempUnit = TemperatureUtils.tempUnit;
        // Two steady readings make a point ready (30 by default, one a second).
        BaseUtils.calTestTimes = 2;
        BaseUtils.calWaitTimes = 0;
        // Celsius, so the manual temperature is shown as "30.5℃" after entry.
        TemperatureUtils.tempUnit = TemperatureUtils.TEMP_C;
    }

    @After
    public void tearDown() throws Exception {
        BaseUtils.calTestTimes = calTestTimes;
        BaseUtils.calWaitTimes = calWaitTimes;
        TemperatureUtils.tempUnit = tempUnit;
        // Only the link the test used is torn down.
        if (ble) {
            BleTestSupport.tearDown();
        } else {
            UsbTestSupport.tearDown();
        }
    }

    @Test
    public void settingsReadSaveAndReset() throws Exception {
        // meter gives slave address 0 over Bluetooth and 1 over USB, which is why tv_addr reads
        // "0" or "1".
        slave = meter(1);
        slave.setRegister(0x17, 0); // manual temperature mode
        DeviceSettingActivity screen = open(1, R.id.bt_setting, DeviceSettingActivity.class);
        waitFor(() -> toasted(R.string.tip_read_config_success));
        assertEquals(ble ? BleTestSupport.MAC : MeterProfile.MAC, text(screen, R.id.tv_mac));
        assertEquals("9600", text(screen, R.id.tv_rate));
        assertEquals(ble ? "0" : "1", text(screen, R.id.tv_addr));
        assertEquals("98.5%", text(screen, R.id.tv_slope));
        assertEquals(app.getString(R.string.text_manual), text(screen, R.id.tv_temp_mode));
        assertEquals("25.0", text(screen, R.id.tv_manual_temp));
        assertEquals(app.getString(R.string.text_20_minutes), text(screen, R.id.tv_shutdown_time));

        // "3O.5" holds a letter O, so it is rejected with a toast and the dialog stays up; the
        // next call passes null to reuse that dialog instead of opening a new one.
        enterTemp(screen, "3O.5");
        assertTrue(toasted(R.string.text_input_correct_temp));
        enterTemp(null, "30.5");
        assertEquals("30.5℃", text(screen, R.id.tv_manual_temp));
        pick(screen, R.id.view_shutdown_time, R.string.text_1_hour);
        pick(screen, R.id.view_temp_mode, R.string.text_manual);
        save(screen);
        // 30.5 is read back as a float from the register pair starting at 0x18.
        assertEquals(30.5f, MeterProfile.getFloat(slave, 0x18), 0f);
        // One hour arrives as 3600 in 0x4C.
        assertEquals(3600, slave.getRegister(0x4C));
        assertEquals(0x37, slave.getRegister(0x4E));

        // In the auto mode the manual temperature is not written.
        pick(screen, R.id.view_temp_mode, R.string.text_auto);
        // Typed while the mode is auto, so the save below leaves 0x18 at 30.5.
        enterTemp(screen, "40");
        pick(screen, R.id.view_shutdown_time, R.string.text_never_power_off);
        save(screen);
        assertEquals(30.5f, MeterProfile.getFloat(slave, 0x18), 0f);
        // "Never power off" is written as 0.
        assertEquals(0, slave.getRegister(0x4C));
        // The mode itself goes to 0x17, the register it is read from.
        assertEquals(1, slave.getRegister(0x17));

        tap(screen.findViewById(R.id.view_reset));
        // Confirms the reset dialog that the reset row opens.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> toasted(R.string.text_reset_success));
        assertEquals(0x37, slave.getRegister(0x4F));

        // A read of the other mode also moves the picker's preselected row to it.
        slave.setRegister(0x17, 0);
        // Clears the earlier success toast so waitFor only passes on the new read.
        ShadowToast.reset();
        tap(screen.findViewById(R.id.ib_scan));
        waitFor(() -> toasted(R.string.tip_read_config_success));
        tap(screen.findViewById(R.id.view_temp_mode));
        // The checked position is the preselection the screen made from its last read.
        ListView options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getString(R.string.text_manual), options.getItemAtPosition(options.getCheckedItemPosition()));
    }

    @Test
    public void startAfterAnUnansweredCancel() throws Exception {
        ModbusSlave ph = meter(1);
        MeterProfile.setFloat(ph, 0x04, 10.5f);
        // Passes every request to ph except a Modbus write single register (function 0x06) whose
        // address low byte is 0x4D; for that one it returns null, so no reply is sent.
        slave = new ModbusSlave(0, 0) {
            @Override
            public byte[] handle(byte[] request) {
                // The meter leaves the cancel (a write of register 0x4D) unanswered.
                return request[1] == 0x06 && request[3] == 0x4D ? null : ph.handle(request);
            }
        };
        // The screens talk to the wrapper, while the assertions read ph directly.
        DeviceCalActivity auto = open(1, R.id.bt_cal, DeviceCalActivity.class);
        tap(auto.findViewById(R.id.ib_model));
        DeviceCalManualActivity manual = follow(auto, DeviceCalManualActivity.class);
        // The cancel times out first, and the start that follows must still work.
        cancelUnanswered(manual);
        startPoint(manual, R.id.ib_start, "6.86");
        calibrate(manual, R.id.tv_status1);
        assertEquals(6.86f, MeterProfile.getFloat(ph, 0x1E), 0f);

        // Changes the reading before the second job, which opens from the connected screen.
        MeterProfile.setFloat(ph, 0x04, 0.5f); // electrode in the pH 7 buffer
        tap(link.findViewById(R.id.bt_cal));
        DeviceCalActivity again = follow(link, DeviceCalActivity.class);
        cancelUnanswered(again);
        startPoint(again, R.id.ib_start, null);
        calibrate(again, R.id.tv_status1);
        // The raw reading 0.5 is stored at 0x28.
        assertEquals(0.5f, MeterProfile.getFloat(ph, 0x28), 0f);
    }

    @Test
    public void phAutoCalibrationRecognisesBuffersSavesAndCancels() throws Exception {
        slave = meter(1);
        MeterProfile.setFloat(slave, 0x04, 0.5f); // electrode in the pH 7 buffer
        DeviceCalActivity cal = open(1, R.id.bt_cal, DeviceCalActivity.class);
        startPoint(cal, R.id.ib_start, null);
        calibrate(cal, R.id.tv_status1);
        // A tolerance of 0.02 because the buffer value is recognised by the screen rather than
        // typed in.
        assertEquals(7.0f, MeterProfile.getFloat(slave, 0x1E), 0.02f);
        assertEquals(0.5f, MeterProfile.getFloat(slave, 0x28), 0f);

        startPoint(cal, R.id.ib_next, null);
        // The screen asks for the next buffer while the electrode still reads the pH 7 one; only
        // then is the reading moved to 176.5.
        waitFor(() -> text(cal, R.id.tv_ph2).equals(app.getString(R.string.tip_buffer_repeat)));
        MeterProfile.setFloat(slave, 0x04, 176.5f); // now in the pH 4 buffer
        calibrate(cal, R.id.tv_status2);
        assertEquals(4.0f, MeterProfile.getFloat(slave, 0x20), 0.02f);
        assertEquals(176.5f, MeterProfile.getFloat(slave, 0x2A), 0f);

        // The slope is shown in the result as "98.50%".
        finishWithResult(cal, app.getString(R.string.tip_cal_result_ph) + "98.50%");
        // The test expects 2 here after two points, and 1 after the single point of
        // manualPhFromTheAutoScreen.
        assertEquals(2, slave.getRegister(0x1C));
        assertEquals(0x37, slave.getRegister(0x4E));

        tap(link.findViewById(R.id.bt_cal));
        DeviceCalActivity again = follow(link, DeviceCalActivity.class);
        // Cancelling writes 0x37 to 0x4D, checked once the screen finishes.
        tap(again.findViewById(R.id.ib_cancel));
        waitFor(again::isFinishing);
        assertEquals(0x37, slave.getRegister(0x4D));
    }

    @Test
    public void manualPhFromTheAutoScreen() throws Exception {
        slave = meter(1);
        DeviceCalActivity auto = open(1, R.id.bt_cal, DeviceCalActivity.class);
        tap(auto.findViewById(R.id.ib_model));
        DeviceCalManualActivity cal = follow(auto, DeviceCalManualActivity.class);
        // Switching to manual mode finishes the auto screen.
        assertTrue(auto.isFinishing());
        startPoint(cal, R.id.ib_start, "6.86");
        calibrate(cal, R.id.tv_status1);
        assertEquals(6.86f, MeterProfile.getFloat(slave, 0x1E), 0f);
        // No reading is set in this test, so the asserted 10.5 is the reading the type 1 profile
        // answers with.
        assertEquals(10.5f, MeterProfile.getFloat(slave, 0x28), 0f);
        finishWithResult(cal, app.getString(R.string.tip_cal_result_ph) + "985.00");
        assertEquals(1, slave.getRegister(0x1C));
    }

    @Test
    public void manualOrpOnePointThenCancel() throws Exception {
        slave = meter(2);
        MeterProfile.setFloat(slave, 0x04, 215.5f); // in the 220 mV solution
        // For type 2 the calibration button opens the manual screen directly, labelled for the 220
        // mV solution.
        DeviceCalManualActivity cal = open(2, R.id.bt_cal, DeviceCalManualActivity.class);
        assertEquals(app.getString(R.string.text_220_cal), text(cal, R.id.tv_ph1));
        startPoint(cal, R.id.ib_start, null);
        calibrate(cal, R.id.tv_status1);
        // The offset is 220 − 215.5 = 4.5, stored at 0x3A.
        assertEquals(4.5f, MeterProfile.getFloat(slave, 0x3A), 0f);
        // ORP takes a single point, so next stays disabled.
        assertFalse(cal.findViewById(R.id.ib_next).isEnabled());
        tap(cal.findViewById(R.id.ib_ok));
        waitFor(cal::isFinishing);
        assertEquals(0x37, slave.getRegister(0x4E));

        tap(link.findViewById(R.id.bt_cal));
        DeviceCalManualActivity again = follow(link, DeviceCalManualActivity.class);
        tap(again.findViewById(R.id.ib_cancel));
        waitFor(again::isFinishing);
        assertEquals(0x37, slave.getRegister(0x4D));
    }

    @Test
    public void manualIonNeedsTwoEnteredPoints() throws Exception {
        slave = meter(3);
        MeterProfile.setFloat(slave, 0x04, 100f);
        DeviceCalManualActivity cal = open(3, R.id.bt_cal, DeviceCalManualActivity.class);
        startPoint(cal, R.id.ib_start, "10");
        calibrate(cal, R.id.tv_status1);
        // Ion needs both points before ok is enabled.
        assertFalse(cal.findViewById(R.id.ib_ok).isEnabled());
        MeterProfile.setFloat(slave, 0x04, 159f);
        startPoint(cal, R.id.ib_next, "100");
        calibrate(cal, R.id.tv_status2);
        assertEquals(10f, MeterProfile.getFloat(slave, 0x1E), 0f);
        assertEquals(100f, MeterProfile.getFloat(slave, 0x20), 0f);
        // Entered values go to 0x1E and 0x20, and the raw readings 100 and 159 go to 0x28 and
        // 0x2A.
        assertEquals(100f, MeterProfile.getFloat(slave, 0x28), 0f);
        assertEquals(159f, MeterProfile.getFloat(slave, 0x2A), 0f);
        finishWithResult(cal, app.getString(R.string.tip_cal_result) + "0.99");
        assertEquals(2, slave.getRegister(0x1C));
    }

    @Test
    public void manualOxygenTwoFixedPoints() throws Exception {
        slave = meter(4);
        MeterProfile.setFloat(slave, 0x04, 35f);
        DeviceCalManualActivity cal = open(4, R.id.bt_cal, DeviceCalManualActivity.class);
        startPoint(cal, R.id.ib_start, null);
        calibrate(cal, R.id.tv_status1);
        MeterProfile.setFloat(slave, 0x04, 0.5f);
        startPoint(cal, R.id.ib_next, null);
        calibrate(cal, R.id.tv_status2);
        // Oxygen's two points are fixed at 8.25 and 0; nothing is typed.
        assertEquals(8.25f, MeterProfile.getFloat(slave, 0x1E), 0f);
        assertEquals(0f, MeterProfile.getFloat(slave, 0x20), 0f);
        assertEquals(35f, MeterProfile.getFloat(slave, 0x28), 0f);
        assertEquals(0.5f, MeterProfile.getFloat(slave, 0x2A), 0f);
        finishWithResult(cal, app.getString(R.string.text_cal_finish));
        assertEquals(0x37, slave.getRegister(0x4E));
    }

    @Test
    public void manualConductivityWritesTheSolution() throws Exception {
        slave = meter(6);
        // Presets 0x28 so the test can see the calibration clear it, and remembers 0x29 to see
        // that it is left alone.
        MeterProfile.setFloat(slave, 0x28, 171.3f);
        int high = slave.getRegister(0x29);
        DeviceCalManualActivity cal = open(6, R.id.bt_cal, DeviceCalManualActivity.class);
        // The second point's card is hidden because conductivity takes one point.
        assertEquals(View.GONE, cal.findViewById(R.id.cv_2).getVisibility());
        startPoint(cal, R.id.ib_start, null);
        calibrate(cal, R.id.tv_status1);
        assertEquals(1413f, MeterProfile.getFloat(slave, 0x1E), 0f);
        // The conductivity chain clears register 0x28 only, not the voltage pair.
        assertEquals(0, slave.getRegister(0x28));
        assertEquals(high, slave.getRegister(0x29));
        finishWithResult(cal, app.getString(R.string.tip_cal_result) + "98.50%");
        assertEquals(0x37, slave.getRegister(0x4E));
    }

    /** A meter of the type answering the link's slave address (0 over Bluetooth, 1 over USB). */
    private ModbusSlave meter(int type) {
        // The address matches the link: 0 over Bluetooth, 1 over USB.
        return MeterProfile.meter(ble ? 0 : 1, type);
    }

    /** Connects to the meter in slave, then taps the connected screen's button. */
    private <T extends Activity> T open(int type, int button, Class<T> cls) throws Exception {
        // Bluetooth opens a stored session directly; USB walks main screen, detail screen and read
        // screen in turn.
        if (ble) {
            link = BleTestSupport.openConnectedSession(type, slave);
        } else {
            link = UsbTestSupport.openReadScreen(UsbTestSupport.openDetail(UsbTestSupport.openMain(slave)));
        }
        tap(link.findViewById(button));
        return follow(link, cls);
    }

    /**
     * Returns the screen that from started next, built and shown so the test can use it.
     */
    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        if (!ble) {
            return UsbTestSupport.follow(from, cls);
        }
        // Over Bluetooth the next started intent must name cls before the screen is built from it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return BleTestSupport.open(next);
    }

    private void tap(View view) {
        if (ble) {
            BleTestSupport.tap(view);
        } else {
            UsbTestSupport.tap(view);
        }
    }

    /**
     * Both variants run the main looper until done holds and fail on a timeout.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        if (ble) {
            BleTestSupport.waitFor(done);
        } else {
            UsbTestSupport.await("the meter", done);
        }
    }

    /** Opens a point with the button: the value typed in first when given, then the prompt. */
    private void startPoint(Activity cal, int button, String value) {
        tap(cal.findViewById(button));
        // When a value is given, its dialog is filled and confirmed first; the second positive
        // click always answers the prompt.
        if (value != null) {
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(value);
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps cancel before a start; the reply does not come, and the screen's 10 s timeout runs. */
    private void cancelUnanswered(Activity cal) {
        tap(cal.findViewById(R.id.ib_cancel));
        // Moving the main looper's clock by 10 s lets the screen's timeout fire, after which
        // result_tips shows the failure text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(app.getString(R.string.text_operate_fail),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.result_tips)).getText().toString());
    }

    /** Waits until the readings are steady, then calibrates the point. */
    private void calibrate(Activity cal, int status) throws InterruptedException {
        // Start is re-enabled once the readings are steady, which setUp cut down to 2 readings.
        View start = cal.findViewById(R.id.ib_start);
        waitFor(start::isEnabled);
        tap(start);
        // The point is done when its status label reads tip_already_cal.
        waitFor(() -> text(cal, status).equals(app.getString(R.string.tip_already_cal)));
    }

    /** Saves the calibration, waits for the result and confirms it, which closes the screen. */
    private void finishWithResult(Activity cal, String result) throws InterruptedException {
        tap(cal.findViewById(R.id.ib_ok));
        waitFor(() -> {
            // The tip is null until the result dialog is showing.
            TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.result_tips);
            return tip != null && tip.getText().toString().equals(result);
        });
        // Clicked directly without idling the looper, and the finishing flag is checked straight
        // after.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        assertTrue(cal.isFinishing());
    }

    private void save(DeviceSettingActivity screen) throws InterruptedException {
        // Clears earlier toasts so only this save's success can satisfy waitFor.
        ShadowToast.reset();
        tap(screen.findViewById(R.id.bt_save));
        waitFor(() -> toasted(R.string.tip_save_config_success));
    }

    /** Types the value into the manual temperature dialog, opened first when screen is given. */
    private void enterTemp(DeviceSettingActivity screen, String value) {
        if (screen != null) {
            tap(screen.findViewById(R.id.view_manual_temp));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_temp)).setText(value);
        dialog.findViewById(R.id.btn_agree).performClick();
    }

    /** Opens the row's picker and submits the option with the label. */
    private void pick(DeviceSettingActivity screen, int row, int label) {
        tap(screen.findViewById(row));
        ListView options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checks each row whose text equals the label; if none matches, the dialog keeps its
        // preselected row.
        for (int i = 0; i < options.getCount(); i++) {
            if (app.getString(label).equals(options.getItemAtPosition(i))) {
                options.setItemChecked(i, true);
            }
        }
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Screens may show either the AndroidX or the platform AlertDialog, and each class has its
        // own getButton.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Runs the handlers the click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean toasted(int text) {
        // Only the most recent toast is compared, so earlier toasts must be cleared first.
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }
}
