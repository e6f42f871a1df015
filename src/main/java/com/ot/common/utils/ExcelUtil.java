/*
 * Builds .xls workbooks with the jxl library: initExcel creates the file with one sheet per
 * ExcelData and that sheet's title names across row 0, and writeObjListToExcel later reopens the
 * file and fills each named sheet's data rows below the titles. format() fills the shared static
 * font and cell-format fields that both writers use. It must have run, as initExcel does, before
 * any rows are written. Failures are printed and reported to the caller as an empty path or false,
 * not thrown.
 */
package com.ot.common.utils;

import android.content.Context;
import android.util.Log;

import com.ot.common.bean.ExcelData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelUtil {
    private static String TAG = "ExcelUtil";

    /**
     * These shared formats are null until format() runs, and each call replaces all of them with
     * new objects.
     */
    public static WritableFont arial14font = null;
    public static WritableCellFormat arial14format = null;
    public static WritableFont arial10font = null;
    public static WritableCellFormat arial10format = null;
    public static WritableFont arial12font = null;
    public static WritableCellFormat arial12format = null;

    public final static String UTF8_ENCODING = "UTF-8";
    public final static String GBK_ENCODING = "GBK";

    /**
     * 单元格的格式设置 字体大小 颜色 对齐方式、背景颜色等...
     */
    public static void format() {
        try {
            arial14font = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);
            arial14font.setColour(jxl.format.Colour.LIGHT_BLUE);
            arial14format = new WritableCellFormat(arial14font);
            arial14format.setAlignment(jxl.format.Alignment.CENTRE);
            arial14format.setBorder(jxl.format.Border.ALL,  jxl.format.BorderLineStyle.THIN);
            arial14format.setBackground(Colour.VERY_LIGHT_YELLOW);
            // arial10format is the bold, grey-backed, bordered style that initExcel puts on title
            // cells.
            arial10font = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
            arial10format = new WritableCellFormat(arial10font);
            arial10format.setAlignment(jxl.format.Alignment.CENTRE);
            arial10format.setBorder(jxl.format.Border.ALL, jxl.format.BorderLineStyle.THIN);
            arial10format.setBackground(jxl.format.Colour.GRAY_25);
            // arial12font is a regular (non-bold) 10-point font, and its format is the centred,
            // thin-bordered style for data cells.
            arial12font = new WritableFont(WritableFont.ARIAL, 10);
            arial12format = new WritableCellFormat(arial12font);
            arial12format.setAlignment(jxl.format.Alignment.CENTRE);
            arial12format.setBorder(jxl.format.Border.ALL, jxl.format.BorderLineStyle.THIN);
        } catch (WriteException e) {
            e.printStackTrace();
        }
    }
    /**
     * 初始化Excel
     */
    public static String initExcel(Context context, String dir, String fileName, List<ExcelData> sheets) {
        File file = null;
        jxl.write.WritableWorkbook workbook = null;
        // A null file means FileSystem could not create it, so the method returns an empty string
        // without building a workbook.
        file = FileSystem.CreateFile(FileSystem.CreateDir(context,dir), fileName);
        if (file == null) {
            Log.d(TAG, "创建文件失败");
            return "";
        }
        // Formats must exist before the title labels below reference arial10format.
        format();
        try {
            workbook = Workbook.createWorkbook(file);
            for (int i = 0; i < sheets.size(); i++) {
                // jxl inserts each new sheet at index 0, so the workbook lists sheets in reverse
                // of the list order: for A then B, B comes first.
                jxl.write.WritableSheet sheet = workbook.createSheet(sheets.get(i).getSheetName(), 0);
                // The title list must really be an ArrayList; any other List fails this cast, the
                // catch below prints it, and the method returns an empty string.
                ArrayList<String> colNameList = (ArrayList<String>) sheets.get(i).getTitleNameList();
                for (int j = 0; j < colNameList.size(); j++) {
                    sheet.addCell(new Label(j, 0, colNameList.get(j),arial10format));
                }
                // Row 0 holds only the titles, and writeObjListToExcel starts data at row 1 so it
                // does not overwrite them.
                sheet.setRowView(0, 350); // 设置行高
            }
            // Nothing reaches the file until write(); the finally block closes the workbook
            // whether or not that succeeded.
            workbook.write();
        } catch (Exception e) {
            e.printStackTrace();
            // A workbook that failed to build gives an empty string too, not the broken file's path.
            return "";
        } finally {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The returned path is the kind of filePath that writeObjListToExcel reopens.
        return file.toString();
    }

    /**
     * 将list写入到已存在的Excel文件中
     */
    public static <T> boolean writeObjListToExcel(List<ExcelData> objList, String filePath,Context context) {
        // A null or empty list returns false without opening the file.
        if (objList != null && objList.size() > 0) {
            WritableWorkbook writebook = null;
            InputStream in = null;
            try {
                WorkbookSettings setEncode = new WorkbookSettings();
                setEncode.setEncoding(UTF8_ENCODING);
                in = new FileInputStream(new File(filePath));
                // The file is read into a read-only Workbook, then createWorkbook with it as
                // template makes a writable copy aimed at the same path, so existing sheets and
                // titles are kept when write() replaces the file.
                Workbook workbook = Workbook.getWorkbook(in);
                writebook = Workbook.createWorkbook(new File(filePath), workbook);
                for (int i = 0; i < objList.size(); i++) {
                    // Sheets are found by name; a name absent from the file yields null, the
                    // addCell below throws, and the whole call returns false.
                    WritableSheet sheet = writebook.getSheet(objList.get(i).getSheetName());
                    for (int j = 0; j < objList.get(i).getDataList().size(); j++) {
                        ArrayList<String> list = (ArrayList<String>) objList.get(i).getDataList().get(j);
                        for (int k = 0; k < list.size(); k++) {
                            // Data row j goes to sheet row j + 1, below the title row.
                            sheet.addCell(new Label(k, j + 1, list.get(k),arial12format));
                            // Width follows the text length: 3 characters give 3 + 8 = 11, and 8
                            // characters give 8 + 5 = 13. Every row resets it, so the last row's
                            // text in a column decides the width.
                            if (list.get(k).length() <= 5) {
                                sheet.setColumnView(k, list.get(k).length() + 8); // 设置列宽
                            } else {
                                sheet.setColumnView(k, list.get(k).length() + 5); // 设置列宽
                            }
                        }
                        sheet.setRowView(j + 1, 350); // 设置行高
                    }
                }
                writebook.write();
                // true is returned only after write() succeeded; finally still closes the writable
                // copy first and then the input stream.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (writebook != null) {
                    try {
                        writebook.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (in!=null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }
}
