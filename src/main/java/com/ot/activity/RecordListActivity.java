/*
 * Displays, as a table, every reading stored for one device on one day, using the dayTime and mac
 * extras from the launching intent. onCreate sets up the header row and builds a table with
 * headers only, then refreshTableData queries DeviceDataDao and rebuilds the table with six cells
 * per reading. onResume runs the same refresh, so the query runs twice when the screen first opens
 * and again each time the user returns. LegacyTableView takes its header and cells through static
 * insert calls followed by read calls, so each insert must come before the matching read.
 */
package com.ot.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.android.DensityUtil;
import com.levitnudi.legacytableview.LegacyTableView;
import com.ot.R;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DeviceType;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordListActivity extends BaseActivity {
    private ImageButton backImageButton;//返回
    private LegacyTableView table;
    /**
     * Only the time of day is shown because every row in this table belongs to the same day.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    /**
     * Header cells in column order. Its length of six sets how many titles are copied from titles,
     * and it matches the six cells refreshTableData adds per reading.
     */
    private String[] titleArray = new String[6];
    private List<String> titles = new ArrayList<>();
    private DeviceDataDao deviceDataDao;
    /**
     * Day count used as the query key, 0 when the intent has no dayTime extra.
     */
    private long dayTime = 0;
    /**
     * Replaced in onCreate by the mac extra, which is null if the intent lacks it.
     */
    private String mac = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        titles.add(getResources().getString(R.string.text_no));
        titles.add(getResources().getString(R.string.text_electrode_type));
        titles.add(getResources().getString(R.string.text_electrode_name));
        titles.add(getResources().getString(R.string.text_main_data));
        titles.add(getResources().getString(R.string.text_temperature));
        titles.add(getResources().getString(R.string.text_save_time));
        for (int i = 0; i < titleArray.length; i++) {
            titleArray[i] = titles.get(i);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));
        deviceDataDao = new DeviceDataDao(this);

        //获取控件
        backImageButton = findViewById(R.id.ib_back);
        table = findViewById(R.id.table);
        // Headers are inserted into LegacyTableView before readLegacyTitle reads them back for
        // this first, header-only build.
        LegacyTableView.insertLegacyTitle(titleArray);
        table.setTheme(LegacyTableView.CUSTOM);
        table.setTitle(LegacyTableView.readLegacyTitle());
        table.setContent(LegacyTableView.readLegacyContent());
        table.setTitleTextSize(DensityUtil.sp2px(this, 13));
        table.setTitleTextAlignment(LegacyTableView.CENTER);
        table.setHeaderBackgroundLinearGradientTOP("#496aa9");
        table.setHeaderBackgroundLinearGradientBOTTOM("#496aa9");
        table.setContentTextSize(DensityUtil.sp2px(this, 12));
        table.setTablePadding(7);
        table.setScrollContainer(false);
        table.setVerticalScrollBarEnabled(false);
        table.setHorizontalScrollBarEnabled(false);

        table.build();
        backImageButton.setOnClickListener(this);

        // The extras are read after the empty table is built but before the first refresh, which
        // needs both as query keys.
        dayTime = getIntent().getLongExtra("dayTime", 0);
        mac = getIntent().getStringExtra("mac");
        refreshTableData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTableData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == backImageButton) {
            finish();
        }
    }

    private void refreshTableData() {
        List<DeviceDataModel> dataModels = deviceDataDao.findListByDateAndeDevice(dayTime, mac);
        // With no readings, the table keeps whatever it last showed, which is the header-only
        // table on first open.
        if (dataModels != null && !dataModels.isEmpty()) {
            List<String> data = new ArrayList<>();
            int i = 0;
            // Cells are appended row by row in header order: number, type name, name, formatted
            // data, temperature string and time. Two readings give twelve strings.
            for (DeviceDataModel deviceData : dataModels) {
                // Pre-increment numbers the rows from 1.
                data.add((++i) + "");
                DeviceType deviceType = TypeUtils.getType(deviceData.getType());
                data.add(deviceType == null ? "" : deviceType.getName());
                data.add(deviceData.getName());
                data.add(BaseUtils.getFormatData(deviceData.getData(), deviceData.getDecimalCount()));
                data.add(TemperatureUtils.getTempStr((float) deviceData.getTemperature()));
                data.add(sdf.format(new Date(deviceData.getAddTime())));
            }

            // The list is copied into an array because insertLegacyContent takes a String array.
            String[] dataArray = new String[data.size()];
            int j = 0;
            for (String datum : data) {
                dataArray[j++] = datum;
            }
            // The title is inserted again together with the new content so that the reads below
            // return both.
            LegacyTableView.insertLegacyTitle(titleArray);
            LegacyTableView.insertLegacyContent(dataArray);
            table.setTheme(LegacyTableView.CUSTOM);
            table.setTitle(LegacyTableView.readLegacyTitle());
            table.setContent(LegacyTableView.readLegacyContent());
            table.setTitleTextSize(DensityUtil.sp2px(this, 12));
            table.setTitleTextAlignment(LegacyTableView.CENTER);
            table.setContentTextAlignment(LegacyTableView.CENTER);
            table.setHeaderBackgroundLinearGradientTOP("#496aa9");
            table.setHeaderBackgroundLinearGradientBOTTOM("#496aa9");
            table.setContentTextSize(DensityUtil.sp2px(this, 12));
            table.setTablePadding(7);
            // build redraws the table with the new content, and the styling above is applied again
            // on every refresh.
            table.build();
        }
    }
}
