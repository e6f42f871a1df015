package com.ot.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ot.activity.BluetoothMainActivity;
import com.ot.bluetooth.activity.DeviceConnectForAutoReadActivity;
import com.ot.bluetooth.activity.DeviceInfoActivity;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.DatabaseHelper;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.ilet.rs.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BleMeter;
import standin.Host;
import standin.ModbusSlave;

/**
 * Set-up shared by the tests of the Bluetooth screens, which run against the meter stand-in
 * (standin.BleMeter over a standin.ModbusSlave). Call setUp() in @Before and tearDown() in @After:
 * they do the phone's part (standin.Host: permissions, adapter on), and afterwards close every
 * screen and service opened through here, switch the meters off and drop the live readings
 * (TaskService.deviceDataMap).
 *
 * A connected session (DeviceConnectForAutoReadActivity after its first read), e.g. for the
 * settings and calibration screens it opens:
 * <pre>
 *   ModbusSlave slave = new ModbusSlave(0, 256);
 *   MeterProfile.setFloat(slave, 0x0000, 7.01f);            // registers the screens read
 *   DeviceConnectForAutoReadActivity screen = BleTestSupport.openConnectedSession(1, slave);
 *   BleTestSupport.tap(screen.findViewById(R.id.bt_setting));  // the next screen:
 *   Activity setting = BleTestSupport.open(shadowOf(screen).getNextStartedActivity());
 *   BleTestSupport.waitFor(() -> ...);                         // replies come from worker threads
 * </pre>
 * The session's meter is meters.get(0); its disconnect() ends the session as a lost link does.
 *
 * Annotate the test class with @Config(instrumentedPackages = "com.ot"): the app's
 * System.currentTimeMillis() (freshness, offline and save rules) then follows the main looper's
 * clock like its handlers do. The service's and the connected screen's java.util.Timer still tick
 * in real time, hence waitFor.
 */
public final class BleTestSupport {
    public static final String MAC = "AA:BB:CC:DD:EE:01";

    public static final List<BleMeter> meters = new ArrayList<>();
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static final List<ServiceController<?>> services = new ArrayList<>();

    public static void setUp() {
        Host.prepare(RuntimeEnvironment.getApplication());
        TaskService.deviceDataMap.clear();
        BaseUtils.connecting = false;
    }

    public static void tearDown() throws Exception {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) {
                screens.get(i).pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        for (BleMeter meter : meters) {
            meter.detach();
        }
        screens.clear();
        services.clear();
        meters.clear();
        TaskService.deviceDataMap.clear();
    }

    /** A meter as the add dialog stores it. */
    public static DeviceModel storeMeter(String mac, String name, int type) {
        DeviceModel device = new DeviceModel();
        device.setMac(mac);
        device.setName(name);
        device.setFirstName(name);
        device.setType(type);
        device.setK(type);
        device.setTempMode(1);
        device.setFirmwareVersion("1.2.3");
        device.setHardwareType("pH-100");
        device.setHardwareSn("123456789");
        new DeviceDao(RuntimeEnvironment.getApplication()).create(device);
        return device;
    }

    /** Switches a meter on near the phone; it starts in the pairing state of its type. */
    public static BleMeter attachMeter(String mac, ModbusSlave slave, int type) {
        BleMeter meter = new BleMeter(mac, slave);
        meter.setPairing(type);
        meter.attach();
        meters.add(meter);
        return meter;
    }

    /** Creates and shows the screen the intent names, as the system does after startActivity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            screens.add(controller);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the service a screen started (startService records the intent only). */
    public static TaskService startTaskService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<TaskService> controller = Robolectric.buildService(TaskService.class, intent);
        services.add(controller);
        return controller.create().startCommand(0, 1).get();
    }

    /** The main screen with the service it starts. */
    public static BluetoothMainActivity openMain() {
        BluetoothMainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), BluetoothMainActivity.class));
        startTaskService();
        return main;
    }

    /** The main screen's row at position, once laid out. */
    public static View row(BluetoothMainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.rv_device);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The user opens the main screen, waits for the adverts and taps the first meter's row. */
    public static DeviceInfoActivity openDetail() {
        BluetoothMainActivity main = openMain();
        idle(1000);
        tap(row(main, 0));
        DeviceInfoActivity detail = open(shadowOf(main).getNextStartedActivity());
        idle(600);
        return detail;
    }

    /** Returns to a screen left for another one (that one finished). */
    public static void resume(Activity activity) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == activity) {
                controller.restart().resume();
            }
        }
        idle(0);
    }

    /** Lets time pass on the main looper: adverts every 500 ms, time-outs, the screens' work. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap 600 ms after the last one, past the app's 500 ms double-tap guard. */
    public static void tap(View view) {
        idle(600);
        assertTrue(view.performClick());
        idle(0);
    }

    /**
     * Runs the main looper while worker threads (the screens sleep 500 ms before each write, timers
     * tick in real time) do their part, until done holds; fails after about 15 s.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle(0);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The stored readings (ilet_device_data). */
    @SuppressWarnings("unchecked")
    public static List<DeviceDataModel> readings() {
        try {
            return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDao(DeviceDataModel.class).queryForAll();
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean toasted(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Stores a meter of the type with MAC, switches it on with the slave and opens the connected
     * screen for it, as the detail screen's connect button does; returns once the screen has
     * connected and shown its first reading.
     */
    public static DeviceConnectForAutoReadActivity openConnectedSession(int type, ModbusSlave slave) throws InterruptedException {
        DeviceModel device = storeMeter(MAC, "LS-01", type);
        TaskService.deviceDataMap.put(MAC, new DeviceDataBean(MAC, type, device.getMode(), device.getHold()));
        attachMeter(MAC, slave, type);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceConnectForAutoReadActivity.class);
        intent.putExtra("mac", MAC);
        return connect(intent);
    }

    /** Opens the connected screen from its intent and waits for the first reading. */
    public static DeviceConnectForAutoReadActivity connect(Intent intent) throws InterruptedException {
        DeviceConnectForAutoReadActivity screen = open(intent);
        waitFor(() -> toasted(R.string.tip_read_success));
        return screen;
    }
}
