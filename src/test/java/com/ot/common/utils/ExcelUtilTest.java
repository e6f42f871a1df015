/*
 * Writes a one-sheet workbook through ExcelUtils and reads it back with jxl. initExcel runs first,
 * since it returns the path that writeObjListToExcel then fills with one row per ExportDeviceData
 * under the title row. An empty sheet list makes the write return false.
 */
package com.ot.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ot.common.bean.ExcelData;
import com.ot.common.bean.ExportDeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

/**
 * The export as DataRecordActivity runs it: header row, then one row per ExportDeviceData.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rowsAreWrittenUnderTheHeader() throws Exception {
        List<String> titles = Arrays.asList("No", "Type", "Name", "Data", "Temperature(℃)", "Time");
        List<ExportDeviceData> rows = new ArrayList<>();
        rows.add(row(1, "7.01", "2024-01-02 10:00:00"));
        rows.add(row(2, "6.98", "2024-01-02 10:00:05"));
        List<ExcelData> sheets = new ArrayList<>();
        // The sheet takes its name from the second constructor argument, which getSheet looks up
        // below.
        sheets.add(new ExcelData(new ArrayList<>(titles), "2024-01-02", rows));

        String path = ExcelUtils.initExcel(context, "AADianji", "LS-pH-01_2024-01-02", sheets);
        // The expected path is the app's external files directory, then the given folder, then the
        // file name with ".xls" added.
        assertEquals(new File(context.getExternalFilesDir(null), "AADianji/LS-pH-01_2024-01-02.xls").getPath(), path);
        assertTrue(ExcelUtils.writeObjListToExcel(sheets, path, context));

        Workbook workbook = Workbook.getWorkbook(new File(path));
        Sheet sheet = workbook.getSheet("2024-01-02");
        // Three rows: the titles and two data rows. Cells are addressed column first, so
        // getCell(5, 2) is the time of the second data row.
        assertEquals(3, sheet.getRows());
        assertEquals("Temperature(℃)", sheet.getCell(4, 0).getContents());
        assertEquals("1", sheet.getCell(0, 1).getContents());
        assertEquals("pH", sheet.getCell(1, 1).getContents());
        // Columns 0 to 5 hold number, type, name, data, temperature and time, so the MAC set on
        // each row is not among them.
        assertEquals("LS-pH-01", sheet.getCell(2, 1).getContents());
        assertEquals("7.01", sheet.getCell(3, 1).getContents());
        assertEquals("25.0", sheet.getCell(4, 1).getContents());
        assertEquals("2024-01-02 10:00:05", sheet.getCell(5, 2).getContents());
        workbook.close();
    }

    @Test
    public void nothingToWriteGivesFalse() {
        // With an empty list the result is false, whatever the path.
        assertFalse(ExcelUtils.writeObjListToExcel(new ArrayList<ExcelData>(), "unused.xls", context));
    }

    private static ExportDeviceData row(int no, String data, String addTime) {
        ExportDeviceData row = new ExportDeviceData();
        row.setNo(no);
        row.setType("pH");
        row.setMac("AA0000000001");
        row.setName("LS-pH-01");
        row.setData(data);
        row.setTemp("25.0");
        row.setAddTime(addTime);
        return row;
    }
}
