/*
 * Drives DataRecordActivity under Robolectric. Readings are stored through TestData, the activity
 * is built, and records() lays out its RecyclerView so the rows' export buttons can be tapped.
 * Export finishes after the tap returns, so the tests pump the main looper in short sleeps until a
 * result dialog or toast appears. The written .xls file is then read back with the jxl Workbook
 * reader to check the sheet. Sharing is checked through the chooser intent the activity starts.
 */
package com.ot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ot.common.db.dao.DeviceDataDao;
import com.ot.ilet.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class DataRecordActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The list with its rows laid out, so their buttons can be tapped. */
    static RecyclerView records(DataRecordActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_device);
        // measure(0, 0) passes unspecified specs and layout then gives a fixed 1080 by 1920 frame,
        // so the RecyclerView binds and attaches rows that getChildAt can return.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void exportWritesTheDayOfOneMeterAndSharesIt() throws Exception {
        // Meter A gets two readings on DAY (at +0 s and +5 s) and one on DAY - 1, and meter B gets
        // one on DAY - 1, so export must filter by both meter and day.
        TestData.reading(app, TestData.METER_A, TestData.DAY, 0, 7.01, 25.0);
        TestData.reading(app, TestData.METER_A, TestData.DAY, 5, 6.98, 25.5);
        TestData.reading(app, TestData.METER_B, TestData.DAY - 1, 0, 4.0, 20.0);
        TestData.reading(app, TestData.METER_A, TestData.DAY - 1, 0, 10.0, 20.0);
        DataRecordActivity activity = Robolectric.buildActivity(DataRecordActivity.class).setup().get();
        RecyclerView list = records(activity);
        // One row per meter and day: A on DAY, B on DAY - 1 and A on DAY - 1 give 3 rows, and row
        // 0 is the latest day's meter A.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("LS-pH-01", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("2024-01-02", ((TextView) list.getChildAt(0).findViewById(R.id.tv_date)).getText().toString());

        TestData.tap(list.getChildAt(0).findViewById(R.id.bt_export));
        Dialog prompt = waitFor(R.id.tv_text);
        // The expected file sits in an AADianji folder under the app's external files dir and is
        // named after the meter and the day; the dialog text is the success tip followed by this
        // path.
        String path = new File(app.getExternalFilesDir(null), "AADianji/LS-pH-01_2024-01-02.xls").getPath();
        assertEquals(activity.getString(R.string.tip_export_success) + path,
                ((TextView) prompt.findViewById(R.id.tv_text)).getText().toString());
        Workbook workbook = Workbook.getWorkbook(new File(path));
        Sheet sheet = workbook.getSheet("2024-01-02");
        // One header row plus the two DAY readings of meter A; the DAY - 1 reading of A and B's
        // reading must be left out.
        assertEquals(3, sheet.getRows());
        assertEquals(activity.getString(R.string.text_temperature) + "(℃)", sheet.getCell(4, 0).getContents());
        // Data columns 0 to 4 are row number, type label, meter name, reading and temperature,
        // with type 1 rendered as "pH".
        String[] first = {"1", "pH", "LS-pH-01", "7.01", "25.0"};
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], sheet.getCell(i, 1).getContents());
        }
        assertEquals("6.98", sheet.getCell(3, 2).getContents());
        // Column 5 holds the save time; only its day prefix and the following space are pinned.
        assertTrue(sheet.getCell(5, 2).getContents().startsWith("2024-01-02 "));
        workbook.close();

        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so the chooser has been started before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, which carries the file as a content URI from the
        // app's FileProvider authority and grants the receiver read access.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ot.ilet.rs.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/AADianji/LS-pH-01_2024-01-02.xls"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aDayWithNoRowsShowsItsToast() throws Exception {
        TestData.reading(app, TestData.METER_A, TestData.DAY, 0, 7.01, 25.0);
        DataRecordActivity activity = Robolectric.buildActivity(DataRecordActivity.class).setup().get();
        // Readings are deleted after the list was built, so the row is still there but the export
        // finds nothing for its day.
        new DeviceDataDao(app).deleteAll();
        TestData.tap(records(activity).getChildAt(0).findViewById(R.id.bt_export));
        // Up to 100 tries at 50 ms, about 5 s, pumping the looper each time until any toast is
        // shown.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.text_no_data), ShadowToast.getTextOfLatestToast());
        // The last dialog shown must be closed again, so no result dialog stays up after an empty
        // export.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sharingAMissingFileShowsItsToast() {
        // shareFile is static and is given a path that was never written.
        DataRecordActivity.shareFile(app, new File(app.getExternalFilesDir(null), "gone.xls").getPath());
        assertEquals(app.getString(R.string.tip_share_file_not_exists), ShadowToast.getTextOfLatestToast());
        // With the file absent, no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Runs the main looper until the export thread's result dialog (holding viewId) is up. */
    private static Dialog waitFor(int viewId) throws InterruptedException {
        // Up to 200 tries at 50 ms, about 10 s.
        for (int i = 0; i < 200; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring viewId in the dialog skips any other dialog that is showing first.
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no dialog");
    }
}
