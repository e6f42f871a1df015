/*
 * Lists saved device readings grouped by day and device, and lets the user open or export one
 * group. onCreate fills dateList from DeviceDataDao.findDateByDeviceList and sets the adapter
 * callbacks. The info button starts RecordListActivity with the row's day and MAC. The export
 * button reads every reading for that day and MAC on a worker thread, writes them to a spreadsheet
 * through ExcelUtils, and then returns to the UI thread to show the result. The static shareFile
 * hands an existing file to a system chooser through a FileProvider URI.
 */
package com.ot.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.base.ThreadUtils;
import com.gw.util.android.date.DateUtils;
import com.ot.R;
import com.ot.apapter.DataRecordAdapter;
import com.ot.apapter.DataRecyclerViewAdapter;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DeviceType;
import com.ot.common.bean.ExcelData;
import com.ot.common.bean.ExportDeviceData;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.ExcelUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 数据记录
 */
public class DataRecordActivity extends BaseActivity {
    private static final String TAG = "TAG_DATA_RECORD";
    private ImageButton backButton;//返回
    private RecyclerView deviceRecyclerView;
    /**
     * Rows for the adapter, one per day and device pair. onInfoClick and onExportClick index into
     * this list with the adapter position, so it must keep the same order as the displayed rows.
     */
    private List<DeviceDataModel> dateList = new ArrayList<>();
    private DataRecordAdapter dataRecordAdapter;
    private DeviceDataDao deviceDataDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        deviceDataDao = new DeviceDataDao(this);

        setContentView(R.layout.activity_data_record);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));
        //获取控件
        deviceRecyclerView = findViewById(R.id.rv_device);
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        dataRecordAdapter = new DataRecordAdapter(this, dateList);
        deviceRecyclerView.setAdapter(dataRecordAdapter);
        backButton = findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);

        //读取列表数据
        List<DeviceDataModel> modelList = deviceDataDao.findDateByDeviceList();
        // Rows are added to the same list object that was passed to the adapter, and
        // notifyDataSetChanged then redraws the view. Assigning a new list to dateList instead
        // would leave the click handlers indexing a list other than the one the adapter was given.
        dateList.addAll(modelList);
        dataRecordAdapter.notifyDataSetChanged();

        dataRecordAdapter.setOnItemClickListener(new DataRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
            }

            @Override
            public void onInfoClick(int position) {
                System.out.println("OnItemClickListener-onInfoClick-" + position);
                // The info button opens the day's record table. dayTime and mac are the two
                // extras RecordListActivity reads.
                DeviceDataModel deviceData = dateList.get(position);
                Intent intent = new Intent(DataRecordActivity.this, RecordListActivity.class);
                intent.putExtra("dayTime", deviceData.getDayTime());
                intent.putExtra("mac", deviceData.getMac());
                startActivity(intent);
            }

            @Override
            public void onExportClick(int position) {
                System.out.println("11111111111111111OnItemClickListener-onExportClick-" + position);
                // The waiting dialog is shown here on the UI thread. Each branch of the worker
                // below dismisses it, on both the export path and the no-data path.
                showWaitingDialog(getResources().getString(R.string.tip_data_exporting));
                DeviceDataModel deviceData = dateList.get(position);
                // dayTime is treated as a count of whole days since the epoch, so it is multiplied
                // by the milliseconds in a day. For example, dayTime 2 gives 2 * 86,400,000 =
                // 172,800,000 ms. The yyyy-MM-dd string goes into ExcelData and into the file
                // name.
                String dayStr = DateUtils.date2String(new Date(deviceData.getDayTime() * 1000 * 60 * 60 * 24), "yyyy-MM-dd");
                // The database query and the file writing run off the UI thread. Every view change
                // from inside this thread goes through runOnUiThread.
                new Thread() {
                    public void run() {
                        // Fetches every reading stored for the selected day and MAC. A null or
                        // empty result leads to the no-data toast and no file is written.
                        List<DeviceDataModel> list = deviceDataDao.findListByDateAndeDevice(deviceData.getDayTime(), deviceData.getMac());
                        if (list != null && !list.isEmpty()) {
                            List<String> titles = new ArrayList<>();
                            titles.add(getResources().getString(R.string.text_no));
                            titles.add(getResources().getString(R.string.text_electrode_type));
                            titles.add(getResources().getString(R.string.text_electrode_name));
                            titles.add(getResources().getString(R.string.text_main_data));
                            // The temperature header carries the unit sign for the current
                            // TemperatureUtils.tempUnit: Fahrenheit when it equals TEMP_F, Celsius
                            // otherwise.
                            titles.add(getResources().getString(R.string.text_temperature) + "(" + (TemperatureUtils.tempUnit == TemperatureUtils.TEMP_F ? "℉" : "℃") + ")");
                            titles.add(getResources().getString(R.string.text_save_time));

                            List<ExcelData> exportData = new ArrayList<>();
                            List<ExportDeviceData> datas = new ArrayList<>();
                            // Row numbers start at 1 and rise by one per reading, in the order the
                            // DAO returns them.
                            int i = 1;
                            for (DeviceDataModel deviceDataModel : list) {
                                ExportDeviceData data = new ExportDeviceData();
                                data.setNo(i++);
                                DeviceType deviceType = TypeUtils.getType(deviceDataModel.getType());
                                // A type code that TypeUtils does not recognise gives an empty
                                // type cell instead of null.
                                data.setType(deviceType == null ? "" : deviceType.getName());
                                // Colons are removed from the MAC, so AA:BB:CC becomes AABBCC in
                                // the export.
                                data.setMac(deviceDataModel.getMac().replace(":", ""));
                                data.setName(deviceDataModel.getName());
                                // The raw reading is formatted using the record's own decimal
                                // count.
                                data.setData(BaseUtils.getFormatData(deviceDataModel.getData(), deviceDataModel.getDecimalCount()));
                                data.setTemp(TemperatureUtils.getTempStr((float) deviceDataModel.getTemperature()));
                                data.setAddTime(DateUtils.date2String(new Date(deviceDataModel.getAddTime())));
                                datas.add(data);
                            }
                            // One ExcelData entry holds the header row, the day string and every
                            // row built above.
                            exportData.add(new ExcelData(titles, dayStr, datas));
                            // The file name is the device name, an underscore, then the day
                            // string.
                            String excelName = deviceData.getName() + "_" + dayStr;
                            // initExcel returns the path that writeObjListToExcel fills, and that
                            // the success dialog later shows and shares.
                            String path = ExcelUtils.initExcel(DataRecordActivity.this, "AADianji", excelName, exportData);
                            boolean result = ExcelUtils.writeObjListToExcel(exportData, path, DataRecordActivity.this);
                            ThreadUtils.sleep(2000);//等待导出
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissWaitingDialog();
                                    if (result) {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(DataRecordActivity.this);
                                        View view = LayoutInflater.from(DataRecordActivity.this).inflate(R.layout.dialog_prompt, null);
                                        TextView textView = view.findViewById(R.id.tv_text);
                                        // Only the displayed text swaps the primary storage prefix
                                        // for a readable label. The share button still receives
                                        // the unchanged path.
                                        textView.setText(getResources().getString(R.string.tip_export_success) + path.replace("/storage/emulated/0/", "/手机存储/"));
                                        dialog.setCancelable(false);
                                        dialog.setView(view);
                                        dialog.setCancelable(false);
                                        // Cancel only closes the dialog and leaves the exported
                                        // file in place.
                                        dialog.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        dialog.setPositiveButton(R.string.text_share, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // shareFile checks again that the file exists before
                                                // building the share intent.
                                                shareFile(DataRecordActivity.this, path);
                                            }
                                        });
                                        dialog.show();
                                    } else {
                                        // writeObjListToExcel returned false, so only a toast is
                                        // shown and no path is offered.
                                        Toast.makeText(DataRecordActivity.this, R.string.tip_export_fail, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissWaitingDialog();
                                    Toast.makeText(DataRecordActivity.this, getResources().getString(R.string.text_no_data), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }.start();
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Taps that ClickUtils reports as too quick after a previous one are ignored.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == backButton) {
            finish();
        }
    }

    /**
     * Static, so it can be called with any Context. It needs a FileProvider declared under the
     * package name plus ".fileprovider" that covers the file's location; otherwise getUriForFile
     * throws.
     */
    public static void shareFile(Context context, String path) {
        File file = new File(path);
        if (file.exists()) {
            Intent share = new Intent(Intent.ACTION_SEND);
            // A content URI from the FileProvider is shared, not a raw file path, and the
            // receiving app reads it through the read grant.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//临时权限
            share.setType("application/vnd.ms-excel");
            // setFlags replaces every flag set earlier, which clears the read grant added above,
            // so the next line adds it back. NEW_TASK is required because the context passed in
            // may not be an Activity.
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.text_share_file)));
        } else {
            // A missing file produces a toast, and no intent is sent.
            Toast.makeText(context, context.getResources().getString(R.string.tip_share_file_not_exists), Toast.LENGTH_SHORT).show();
        }
    }
}
