/*
 * Covers adding a meter from the main screen. The add button sits in the device list's last row
 * and opens the scan screen. Picking a found meter reads its firmware version, hardware type and
 * serial from registers into a confirmation dialog, and confirming stores the meter. A second test
 * fills the store with nine meters and expects the add button to refuse with a toast.
 */
package com.ot.bluetooth;

import static com.ot.bluetooth.BleTestSupport.MAC;
import static com.ot.bluetooth.BleTestSupport.attachMeter;
import static com.ot.bluetooth.BleTestSupport.idle;
import static com.ot.bluetooth.BleTestSupport.storeMeter;
import static com.ot.bluetooth.BleTestSupport.tap;
import static com.ot.bluetooth.BleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ot.activity.BluetoothMainActivity;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.ilet.rs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ModbusSlave;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ot")
public class ScanActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        BleTestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        BleTestSupport.tearDown();
    }

    @Test
    public void addAPairingMeterReadsItsHardwareAndStoresIt() throws Exception {
        ModbusSlave slave = new ModbusSlave(0, 256);
        // The firmware register 0xAA holds 0x0123, which the dialog is expected to show as
        // "1.2.3".
        slave.setRegister(0xAA, 0x0123);
        // "pH-100" and "123456789", two characters a register, the second in the high byte
        int[] type = {'H' << 8 | 'p', '1' << 8 | '-', '0' << 8 | '0'};
        // The serial has nine characters, so its last register holds '9' alone, with a zero high
        // byte.
        int[] sn = {'2' << 8 | '1', '4' << 8 | '3', '6' << 8 | '5', '8' << 8 | '7', '9'};
        for (int i = 0; i < type.length; i++) {
            slave.setRegister(0xAE + i, type[i]);
        }
        for (int i = 0; i < sn.length; i++) {
            slave.setRegister(0xB4 + i, sn[i]);
        }
        attachMeter(MAC, slave, 1);
        BluetoothMainActivity main = BleTestSupport.open(new Intent(app, BluetoothMainActivity.class));

        tap(footer(main).findViewById(R.id.ib_add));
        Activity scan = BleTestSupport.open(shadowOf(main).getNextStartedActivity());
        // The scan gets 600 ms before the list is read; idle(0) then lets the list lay out, so
        // position 0 has a view holder.
        idle(600);
        RecyclerView list = scan.findViewById(R.id.rv_scan_device);
        idle(0);
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        // The list row shows the advertised name, not the hardware type read later.
        assertEquals("LS-pH-01", ((TextView) item.findViewById(R.id.tv_name)).getText().toString());

        item.performClick();
        // The wait needs a showing AndroidX AlertDialog that has the tv_fv view, so any other
        // dialog shown first does not match.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_fv) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1.2.3", ((TextView) dialog.findViewById(R.id.tv_fv)).getText().toString());
        assertEquals("pH-100", ((TextView) dialog.findViewById(R.id.tv_ht)).getText().toString());
        assertEquals("123456789", ((TextView) dialog.findViewById(R.id.tv_hs)).getText().toString());
        // Confirming closes the scan screen. The stored row keeps the advertised name, type 1 and
        // the serial read from the registers, and the service entry starts with hold 0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(scan.isFinishing());

        DeviceModel stored = new DeviceDao(app).findByMac(MAC);
        assertEquals("LS-pH-01", stored.getName());
        assertEquals(1, stored.getType());
        assertEquals("123456789", stored.getHardwareSn());
        assertEquals(0, TaskService.deviceDataMap.get(MAC).getHold());
        // The main list is checked only after it is resumed; its first row then shows the new
        // meter.
        BleTestSupport.resume(main);
        assertEquals("LS-pH-01", ((TextView) BleTestSupport.row(main, 0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void aTenthMeterIsRefused() {
        // Nine stored meters with distinct MACs and names reach the limit, so the tap below must
        // add nothing.
        for (int i = 0; i < 9; i++) {
            storeMeter("AA:BB:CC:DD:EE:1" + i, "LS-pH-0" + (i + 1), 1);
        }
        BluetoothMainActivity main = BleTestSupport.open(new Intent(app, BluetoothMainActivity.class));
        tap(footer(main).findViewById(R.id.ib_add));
        assertEquals(app.getString(R.string.tip_max_device), ShadowToast.getTextOfLatestToast());
        // No scan screen is started once the limit is reached.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The add button lives in the adapter's last row, so the list is scrolled there and laid out
     * before that view holder is fetched; findViewHolderForAdapterPosition gives null for a row
     * that is not laid out.
     */
    private static View footer(BluetoothMainActivity main) {
        RecyclerView list = main.findViewById(R.id.rv_device);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(0);
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
    }
}
