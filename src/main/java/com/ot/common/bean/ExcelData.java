/*
 * Holds one sheet for spreadsheet export: a title row, a sheet name and body rows of strings. The
 * constructor turns a list of records into those rows through getRecordData, which picks the
 * column layout from the class of the first record.
 */
package com.ot.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName：ExcelData
 */
public class ExcelData {

    //设置表格的标题
    private List<String> TitleNameList ;

    //设置表格的名称
    private String SheetName;

    //设置表格的正文部分
    private ArrayList<ArrayList<String>> DataList;

    public <T> ExcelData(List<String> TitleNameList, String SheetName, List<T> dataList) {
        this.TitleNameList = TitleNameList;
        this.SheetName = SheetName;
        this.DataList = getRecordData(dataList);
    }

    public List<String> getTitleNameList() {
        return TitleNameList;
    }

    public void setTitleNameList(List<String> titleNameList) {
        TitleNameList = titleNameList;
    }

    public String getSheetName() {
        return SheetName;
    }

    public void setSheetName(String sheetName) {
        SheetName = sheetName;
    }

    public ArrayList<ArrayList<String>> getDataList() {
        return DataList;
    }

    public void setDataList(ArrayList<ArrayList<String>> dataList) {
        DataList = dataList;
    }

    /**
     * Only ExportDeviceData is recognized; records of any other class add no row, so the result is
     * empty. An empty input skips the loop and returns an empty list. Each row holds six strings:
     * number, type, name, data, temperature and add time.
     */
    public static <T> ArrayList<ArrayList<String>> getRecordData(List<T> tlList){
        ArrayList<ArrayList<String>> modelData = new ArrayList<>();
        for (int j = 0; j < tlList.size() ; j++) {
            ArrayList<String> rowData = new ArrayList<>();
            // The class is taken from element 0 for every row, so all records are cast to that
            // type.
            switch (tlList.get(0).getClass().getName()){
                case "com.ot.common.bean.ExportDeviceData":{
                    ExportDeviceData hisRecord = (ExportDeviceData) tlList.get(j);
                    rowData.add(hisRecord.getNo()+"");
                    rowData.add(hisRecord.getType());
                    rowData.add(hisRecord.getName());
                    rowData.add(hisRecord.getData()+"");
                    rowData.add(hisRecord.getTemp()+"");
                    rowData.add(hisRecord.getAddTime());
                    modelData.add(rowData);
                }
                break;
            }
        }
        return modelData;
    }

}
