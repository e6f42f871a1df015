/*
 * Follows the info button of a DataRecordActivity row into RecordListActivity and checks the
 * LegacyTableView it fills. The started intent is replayed into a new RecordListActivity, and
 * cells() reads one table row's TextViews into an array for comparison. Readings are spread over
 * two meters and two days, so the table must keep only one meter and one day.
 */
package com.ot.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.levitnudi.legacytableview.LegacyTableView;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.ilet.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theTableShowsTheReadingsOfOneDayAndMeter() {
        DeviceDataModel first = TestData.reading(app, TestData.METER_A, TestData.DAY, 0, 7.01, 25.0);
        DeviceDataModel second = TestData.reading(app, TestData.METER_A, TestData.DAY, 5, 6.98, 25.5);
        // Meter B on the same DAY and meter A on DAY - 1 must not appear in meter A's table.
        TestData.reading(app, TestData.METER_B, TestData.DAY, 1, 4.0, 20.0);
        TestData.reading(app, TestData.METER_A, TestData.DAY - 1, 0, 10.0, 20.0);
        DataRecordActivity records = Robolectric.buildActivity(DataRecordActivity.class).setup().get();
        // Rows: latest day first; on a day, its meters in any order.
        RecyclerView rows = DataRecordActivityTest.records(records);
        // Both DAY rows come first but in either order; if row 0 is not LS-pH-01, meter A's row is
        // row 1.
        int row = "LS-pH-01".equals(((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString()) ? 0 : 1;
        TestData.tap(rows.getChildAt(row).findViewById(R.id.bt_info));
        Intent intent = shadowOf(records).getNextStartedActivity();

        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class, intent).setup().get();
        LegacyTableView table = list.findViewById(R.id.table);
        // One header row plus meter A's two DAY readings.
        assertEquals(3, table.getChildCount());
        assertArrayEquals(new String[]{list.getString(R.string.text_no), list.getString(R.string.text_electrode_type),
                list.getString(R.string.text_electrode_name), list.getString(R.string.text_main_data),
                list.getString(R.string.text_temperature), list.getString(R.string.text_save_time)}, cells(table, 0));
        // Formatted in the default time zone from each model's stored addTime, so the expected
        // text follows the same clock as the screen.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        // Row numbers start at 1 and type 1 is shown as "pH"; the reading at +0 s comes before the
        // one at +5 s.
        assertArrayEquals(new String[]{"1", "pH", "LS-pH-01", "7.01", "25.0", time.format(new Date(first.getAddTime()))}, cells(table, 1));
        assertArrayEquals(new String[]{"2", "pH", "LS-pH-01", "6.98", "25.5", time.format(new Date(second.getAddTime()))}, cells(table, 2));
    }

    private static String[] cells(LegacyTableView table, int row) {
        // Each table child is a row ViewGroup whose children are TextView cells, read left to
        // right.
        ViewGroup cells = (ViewGroup) table.getChildAt(row);
        String[] texts = new String[cells.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((TextView) cells.getChildAt(i)).getText().toString();
        }
        return texts;
    }
}
