/*
 * Stores two meters through DeviceDao, then opens DeviceHardwareInfoActivity with each meter's
 * "mac" extra and reads its fields back. It checks that the k row appears only for the type-6
 * meter and that an unknown meter closes the screen.
 */
package com.ot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.ilet.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceHardwareInfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storedMeterIsShownWithItsKForConductivityOnly() {
        DeviceModel cond = new DeviceModel();
        cond.setMac(TestData.METER_A);
        cond.setName("LS-EC-01");
        // Type 6 is the only type here whose screen shows the k row; the pH meter below uses type
        // 1.
        cond.setType(6);
        cond.setK(7);
        cond.setFirmwareVersion("1.2.3");
        cond.setHardwareType("EC-100");
        cond.setHardwareSn("SN000042");
        new DeviceDao(app).create(cond);
        DeviceModel ph = new DeviceModel();
        ph.setMac(TestData.METER_B);
        ph.setType(1);
        new DeviceDao(app).create(ph);

        Activity info = open(TestData.METER_A);
        assertEquals(TestData.METER_A, text(info, R.id.tv_mac));
        assertEquals("LS-EC-01", text(info, R.id.tv_name));
        assertEquals("1.2.3", text(info, R.id.tv_firmware_version));
        assertEquals("EC-100", text(info, R.id.tv_hardware_type));
        assertEquals("SN000042", text(info, R.id.tv_hardware_sn));
        // A stored k of 7 is expected to read "10", so this pins how the screen renders k, not the
        // raw field.
        assertEquals("10", text(info, R.id.tv_k));
        assertEquals(View.GONE, open(TestData.METER_B).findViewById(R.id.view_k).getVisibility());
        // A meter that is not stored closes the screen.
        assertTrue(open("AA:00:00:00:00:09").isFinishing());
    }

    /**
     * setup() runs the full create-to-resume cycle, so an activity that finishes on an unknown MAC
     * is already finishing when returned.
     */
    private Activity open(String mac) {
        Intent intent = new Intent(app, DeviceHardwareInfoActivity.class).putExtra("mac", mac);
        return Robolectric.buildActivity(DeviceHardwareInfoActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
