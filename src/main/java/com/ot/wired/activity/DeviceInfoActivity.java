/*
 * Shows a live detail screen for one device: its current reading and temperature, status icons, a
 * table of recent readings and a two-line chart. onCreate looks up the DeviceModel by the "mac"
 * extra through DeviceDao and the live DeviceDataBean in BaseUtils.usbDeviceDataMap, and closes
 * the screen if either is missing. Updates arrive as WiredCommonMessageEvent posts;
 * COMMAND_UPDATE_DATA runs refreshData, refreshTableData and refreshChartData in that order, while
 * onResume runs only the first two. Button handlers change both the persisted DeviceModel and the
 * shared live bean, and the global BaseUtils.dataCollecMode picks between the single-shot and
 * continuous layouts. Common.serialModel gates the connect button: 1 allows connecting, 2 marks
 * the connect screen as launched from here, and 0 disables the button.
 */
package com.ot.wired.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.android.DensityUtil;
import com.levitnudi.legacytableview.LegacyTableView;
import com.ot.activity.DeviceHardwareInfoActivity;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DataLog;
import com.ot.common.bean.DeviceType;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.DeviceTypeEnum;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.wired.R;
import com.ot.wired.utils.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every button registers this activity with setOnClickListener(this), so all clicks land in
 * onClick below; the view listener type comes through BaseActivity, since no interface is declared
 * here.
 */
public class DeviceInfoActivity extends BaseActivity {

    private static final String TAG = "tag_device_info";

    /**
     * Formats the time column of the table; it is static and uses the default locale, and it is
     * only called from onResume and from main-thread event delivery.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");

    private ImageButton infoImageButton, autoSaveImageButton, backImageButton, saveImageButton, modelImageButton, startImageButton, deleteImageButton, connectImageButton;
    private TextView nameText, snText, mainDataText, noneDataText, dataUnitText, noneBattleText, tempText, noneTempText;
    private LineChart chart;
    private LegacyTableView table;
    private ImageView typeImageView, bluetoothImageView, checkImageView, readyImageView, singleImageView,
            countImageView, holdImageView, tempImageView, tempUnitImageView,
            tempModeImageView, saveImageView;
    /**
     * The five headers are placeholders that onCreate overwrites with localized strings before the
     * table is first built; their order must match the five values refreshTableData pushes per
     * row.
     */
    private String[] titleArray = {"序号", "类型", "测量值", "温度", "测量时间"};
    /**
     * Rebuilt by each chart refresh as a reversed copy of the bean's cache list.
     */
    private final List<DataLog> showDataList = new ArrayList<>();
    /**
     * The DataValueFormatter keeps a reference to this exact list, so refreshChartData clears and
     * refills it in place; replacing the list object would leave the X-axis labels reading stale
     * data.
     */
    private final List<DataLog> tempDataList = new ArrayList<>();
    /**
     * Backing lists for the two chart data sets: values1 holds readings on the left axis, values2
     * holds converted temperatures on the right axis.
     */
    private ArrayList<Entry> values1 = new ArrayList<>();
    private ArrayList<Entry> values2 = new ArrayList<>();

    private DeviceModel device;
    private DeviceDao deviceDao;
    private DeviceDataDao deviceDataDao;
    /**
     * The instance stored in usbDeviceDataMap, not a copy, so the tags, hold state and reset
     * applied here act on the same object that feeds later updates.
     */
    private DeviceDataBean deviceData;

    /**
     * Resolved once in onCreate; it supplies the type name written into every table row.
     */
    private DeviceType deviceType = null;
    int count = 0;

    /**
     * Needs three things in turn: a "mac" extra, a stored device with that mac, and a live bean
     * for it. If any is missing, finish() and return stop setup before any view is bound. Android
     * then goes straight to onDestroy, so onResume never touches the unbound fields.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wired_activity_device_info);
        titleArray[0] = getString(com.ot.R.string.text_no);
        titleArray[1] = getString(com.ot.R.string.text_type);
        titleArray[2] = getString(com.ot.R.string.text_measurement_data);
        titleArray[3] = getString(com.ot.R.string.text_measurement_temp);
        titleArray[4] = getString(com.ot.R.string.text_measurement_time);

        // Keeps the display awake while this screen's window is showing, so live readings stay
        // visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(com.ot.R.color.colorMain));

        Intent intent = getIntent();
        String mac = intent.getStringExtra("mac");
        if (mac == null) {
            finish();
            return;
        }

        deviceDao = new DeviceDao(this);
        deviceDataDao = new DeviceDataDao(this);
        device = deviceDao.findByMac(mac);
        if (device == null) {
            finish();
            return;
        }

        deviceType = TypeUtils.getType(device.getType());

        // Only devices that already have a live bean in the shared map can open this screen.
        deviceData = BaseUtils.usbDeviceDataMap.get(device.getMac());
        if (deviceData == null) {
            finish();
            return;
        }

        backImageButton = findViewById(R.id.ib_back);
        saveImageButton = findViewById(R.id.ib_save);
        autoSaveImageButton = findViewById(R.id.ib_auto_save);
        infoImageButton = findViewById(R.id.ib_info);
        modelImageButton = findViewById(R.id.ib_model);
        startImageButton = findViewById(R.id.ib_start);
        deleteImageButton = findViewById(R.id.ib_del);
        connectImageButton = findViewById(R.id.ib_connect);

        nameText = findViewById(R.id.tv_name);
        snText = findViewById(R.id.tv_sn);
        mainDataText = findViewById(R.id.tv_main_data);
        noneDataText = findViewById(R.id.tv_none_data);
        dataUnitText = findViewById(R.id.tv_data_unit);
        noneBattleText = findViewById(R.id.tv_none_battle);
        tempText = findViewById(R.id.tv_temp);
        noneTempText = findViewById(R.id.tv_none_temp);

        typeImageView = findViewById(R.id.iv_type);
        bluetoothImageView = findViewById(R.id.iv_bluetooth);
        checkImageView = findViewById(R.id.iv_check);
        readyImageView = findViewById(R.id.iv_ready);
        singleImageView = findViewById(R.id.iv_single);
        countImageView = findViewById(R.id.iv_count);
        holdImageView = findViewById(R.id.iv_hold);
        tempImageView = findViewById(R.id.iv_temp);
        tempUnitImageView = findViewById(R.id.iv_temp_unit);
        tempModeImageView = findViewById(R.id.iv_temp_mode);
        saveImageView = findViewById(R.id.iv_save);

        chart = findViewById(R.id.chart);
        initChart();

        table = findViewById(R.id.table);

        // LegacyTableView stages title and content through static insert/read calls before they
        // are given to this instance. The first build uses whatever content readLegacyContent
        // holds at this point, and refreshTableData replaces it once rows exist.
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

        nameText.setText(device.getName());
        snText.setText("SN: " + device.getHardwareSn());

        // Runs after deviceData and every view are bound, because both methods read the bean and
        // set views unconditionally.
        updateUI();
        updateAutoSaveButton(device);

        backImageButton.setOnClickListener(this);
        saveImageButton.setOnClickListener(this);
        autoSaveImageButton.setOnClickListener(this);
        infoImageButton.setOnClickListener(this);
        modelImageButton.setOnClickListener(this);
        startImageButton.setOnClickListener(this);
        deleteImageButton.setOnClickListener(this);
        connectImageButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData(device.getMac());
        refreshTableData();
        if (Common.serialModel == 2) {
            Common.serialModel = 1;
        }
        if (Common.serialModel > 0) {
            connectImageButton.setEnabled(true);
        } else {
            connectImageButton.setEnabled(false);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // When ClickUtils.isFastClick() reports a rapid repeat, the click is dropped without any
        // action.
        if (!ClickUtils.isFastClick()) {
            if (view == backImageButton) {
                finish();
            } else if (view == saveImageButton) {
                // The tag is set before refreshData so that a live refresh plays the save-icon
                // animation once and clears the tag again.
                deviceData.setSaveTag((byte) 1);
                refreshData(deviceData.getMac());
                // A reading that refreshData found stale or disconnected (and reset to status 0)
                // is no measurement to save.
                if (deviceData.getStatus() != 1) {
                    return;
                }
                Toast.makeText(this, com.ot.R.string.tip_manual_save_data, Toast.LENGTH_SHORT).show();

                // This local shadows the field; this.deviceData is the live bean being copied into
                // a new database row.
                DeviceDataModel deviceData = new DeviceDataModel();
                deviceData.setTemperature(this.deviceData.getTemperature());
                deviceData.setData(this.deviceData.getData());
                deviceData.setAddTime(System.currentTimeMillis());
                // Integer division turns epoch milliseconds into whole days since the epoch in
                // UTC; for example 172,800,000 ms / 86,400,000 gives day 2.
                deviceData.setDayTime(deviceData.getAddTime() / 24 / 60 / 60 / 1000);
                deviceData.setName(device.getName());
                deviceData.setMac(device.getMac());
                deviceData.setType(device.getType());
                // Way 1 is the value this manual-save path records; the row is created immediately
                // after the toast.
                deviceData.setWay(1);
                deviceDataDao.create(deviceData);
            } else if (view == autoSaveImageButton) {
                // Toggles the flag from the button's current selection and persists it.
                // updateAutoSaveButton then sets selection and visibility again from the model.
                if (autoSaveImageButton.isSelected()) {
                    autoSaveImageButton.setSelected(false);
                    device.setAutoSave(0);
                } else {
                    autoSaveImageButton.setSelected(true);
                    device.setAutoSave(1);
                }
                deviceDao.update(device);
                updateAutoSaveButton(device);
            } else if (view == startImageButton) {
                // In single mode the bean changes mode and start stays disabled until refreshData
                // sees ready == 1 or start == 0. In continuous mode the selected state, which
                // updateUI mirrors from the bean's hold, decides the new hold. That hold is saved,
                // copied into the bean, and hides the auto-save button while holding.
                if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE) {
                    deviceData.chanageMode();
                    startImageButton.setEnabled(false);
                } else {
                    if (startImageButton.isSelected()) {
                        device.setHold(0);
                    } else {
                        device.setHold(1);
                    }
                    deviceDao.update(device);
                    deviceData.setHold(device.getHold());
                    updateAutoSaveButton(device);
                }
                // Refreshes the check/ready indicators and the layout so they reflect the mode or
                // hold change just made.
                restartCheck();
                updateUI();
            } else if (view == deleteImageButton) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);  //先得到构造器
                // The dialog cannot be dismissed by tapping outside or pressing back, so the user
                // must pick cancel or confirm.
                builder.setCancelable(false);
                builder.setTitle(getString(com.ot.R.string.text_confirm_delete));
                builder.setNegativeButton(com.ot.R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // Confirming deletes the stored device by id and removes its live bean from the
                // shared map before closing this screen.
                builder.setPositiveButton(com.ot.R.string.text_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deviceDao.delete(device.getId());
                        BaseUtils.usbDeviceDataMap.remove(device.getMac());
                        finish();
                    }
                });
                builder.show();
            } else if (view == connectImageButton) {
                // Only the exact value 1 permits connecting; 0 and 2 show the port error toast.
                if (Common.serialModel != 1) {
                    Toast.makeText(this, com.ot.R.string.text_port_exception, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Marked 2 before launching so that onResume, on return, knows to reset it to 1.
                Common.serialModel = 2;
                Intent intent = new Intent(this, DeviceConnectForAutoReadActivity.class);
                intent.putExtra("mac", device.getMac());
                startActivity(intent);
            } else if (view == infoImageButton) {
                Intent intent = new Intent(this, DeviceHardwareInfoActivity.class);
                intent.putExtra("mac", device.getMac());
                startActivity(intent);
            }
        }
    }

    /**
     * Delivered on the main thread, so the view updates below run on the UI thread. Only the
     * BaseReceiver action with COMMAND_UPDATE_DATA is handled; any other action or command is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WiredCommonMessageEvent commonMessageEvent) {
        Intent intent = commonMessageEvent.getIntent();
        String action = intent.getAction();
        Log.i(TAG, "MainActivity onReceive action=" + action);
        if (action.equals("android.intent.action.main.BaseReceiver")) {
            int command = intent.getIntExtra("command", 0);
            Log.i(TAG, "MainActivity onReceive command=" + command);
            switch (command) {
                case BaseUtils.COMMAND_UPDATE_DATA:
                    //收到固件返回的mac传过来显示，这里只有一个mac
                    String receiveMac = intent.getStringExtra("mac");
                    // refreshData runs first because it may reset a stale bean, and the table and
                    // chart then read that bean's cache list. The table and chart refresh even
                    // when receiveMac is another device's.
                    refreshData(receiveMac);
                    refreshTableData();
                    refreshChartData();
                    break;
            }
        }
    }

    /**
     * Always sets the unit text and type icon, then takes one of two paths. Offline means no
     * update yet (time 0), a last update more than BaseUtils.OUTLINE_TIME ms ago, or status 0.
     * Offline shows placeholders and the outline icon, disables start and resets the bean.
     * Otherwise, only a mac equal to this device's updates the values; a null or different mac
     * changes nothing further.
     */
    private void refreshData(String mac) {
        dataUnitText.setText(TypeUtils.getType(device.getType()).getUnit());
        typeImageView.setBackgroundResource(TypeUtils.getType(device.getType()).getResId());

        if (deviceData == null || deviceData.getUpdateTime() == 0 || System.currentTimeMillis() - deviceData.getUpdateTime() > BaseUtils.OUTLINE_TIME || deviceData.getStatus() == 0) {

            mainDataText.setVisibility(View.INVISIBLE);
            tempText.setVisibility(View.INVISIBLE);
            noneBattleText.setVisibility(View.INVISIBLE);
            checkImageView.setVisibility(View.GONE);
            readyImageView.setVisibility(View.GONE);
            saveImageView.setVisibility(View.GONE);

            noneDataText.setVisibility(View.VISIBLE);
            noneTempText.setVisibility(View.VISIBLE);
            bluetoothImageView.setVisibility(View.VISIBLE);
            bluetoothImageView.setBackgroundResource(com.ot.R.mipmap.usb_outline);
            tempImageView.setBackgroundResource(com.ot.R.mipmap.ic_thermometer);
            startImageButton.setEnabled(false);
            if (deviceData != null) {
                deviceData.reset();
            }
        } else if (mac != null && mac.equals(device.getMac())) {
            // A disabled start button in continuous mode, for example after an offline pass
            // disabled it, is re-enabled through updateUI, which always enables start in that
            // mode.
            if (!startImageButton.isEnabled() && BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_CONT) {
                updateUI();
            }
            //信号图标闪烁
            if (deviceData.getSignalTag() == 1) {
                // Clearing the tag means each tagged update blinks once. Stopping before starting
                // restarts the frame animation from its first frame even if it is still running.
                deviceData.setSignalTag((byte) 0);
                if (bluetoothImageView.getVisibility() != View.VISIBLE) {
                    bluetoothImageView.setVisibility(View.VISIBLE);
                }
                if (deviceData.getDataType() == 0) {
                    bluetoothImageView.setBackgroundResource(com.ot.R.drawable.animation_usb);
                } else {
                    bluetoothImageView.setBackgroundResource(com.ot.R.drawable.animation_usb);
                }
                AnimationDrawable animationDrawable = (AnimationDrawable) bluetoothImageView.getBackground();
                animationDrawable.stop();
                animationDrawable.start();
            }
            //是否显示温度报警图标
            if (deviceData.getTempStatus() == 0 && tempText.getVisibility() == View.VISIBLE) {
                tempImageView.setBackgroundResource(com.ot.R.mipmap.ic_thermometer_warn);
            } else {
                tempImageView.setBackgroundResource(com.ot.R.mipmap.ic_thermometer);
            }

            // A battle value of 0 hides the value and indicator views and shows the noneBattle and
            // noneTemp placeholders instead.
            if (deviceData.getBattle() == 0) {
                mainDataText.setVisibility(View.INVISIBLE);
                tempText.setVisibility(View.INVISIBLE);
                noneDataText.setVisibility(View.INVISIBLE);
                checkImageView.setVisibility(View.GONE);
                readyImageView.setVisibility(View.GONE);
                saveImageView.setVisibility(View.GONE);

                noneTempText.setVisibility(View.VISIBLE);
                noneBattleText.setVisibility(View.VISIBLE);
            } else {
                noneBattleText.setVisibility(View.INVISIBLE);
                noneDataText.setVisibility(View.INVISIBLE);
                noneTempText.setVisibility(View.INVISIBLE);

                mainDataText.setVisibility(View.VISIBLE);
                tempText.setVisibility(View.VISIBLE);

                // Called on every live pass with a nonzero battle value so the check and ready
                // indicators follow the bean's ready, start and hold flags.
                restartCheck();

                if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE) {
                    //显示开始按钮状态
                    if (deviceData.getReady() == 1 || deviceData.getStart() == 0) {
                        startImageButton.setEnabled(true);
                    } else {
                        startImageButton.setEnabled(false);
                    }
                }
                //这是手动保存的闪图标显示
                //是否显示保存图标
                if (deviceData.getSaveTag() == 1) {
                    // Cleared right away so the save animation plays once for each manual save.
                    deviceData.setSaveTag((byte) 0);
                    if (saveImageView.getVisibility() != View.VISIBLE) {
                        saveImageView.setVisibility(View.VISIBLE);
                    }
                    AnimationDrawable animationDrawable = (AnimationDrawable) saveImageView.getBackground();
                    animationDrawable.stop();
                    animationDrawable.start();
                } else {
                    saveImageView.setVisibility(View.GONE);
                }

                //显示数据
                if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE && deviceData.getStart() == 0) {
                    mainDataText.setText((TypeUtils.getType(device.getType()).getDefaultData()) + "");
                    tempText.setText((TemperatureUtils.getTemp(25) + ""));
                } else {
                    if (device.getType() == DeviceTypeEnum.COND) {
                        mainDataText.setText(BaseUtils.getType6Data(deviceData.getData(), device.getK()));
                    } else {
                        mainDataText.setText(BaseUtils.getFormatData(deviceData.getData(), deviceData.getDecimalCount()));
                    }
                    tempText.setText((TemperatureUtils.getTemp((float) deviceData.getTemperature())) + "");
                }
            }
        }
    }

    /**
     * Check is shown and animated when the device is not ready and is either started in single
     * mode or not held in continuous mode. The animation starts only when check becomes visible,
     * so repeated calls do not restart it. Ready == 1 shows the ready icon instead. Otherwise
     * ready becomes INVISIBLE, keeping its space, and check becomes GONE.
     */
    private void restartCheck() {
        //显示ready和check标志
        if (deviceData.getReady() == 0 && ((BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE && deviceData.getStart() == 1) || (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_CONT && deviceData.getHold() == 0))) {
            //check
            AnimationDrawable animationDrawable = (AnimationDrawable) checkImageView.getBackground();
            if (readyImageView.getVisibility() == View.VISIBLE) {
                readyImageView.setVisibility(View.INVISIBLE);
            }
            if (checkImageView.getVisibility() != View.VISIBLE) {
                checkImageView.setVisibility(View.VISIBLE);
                animationDrawable.start();
            }
        } else if (deviceData.getReady() == 1) {
            readyImageView.setVisibility(View.VISIBLE);
            checkImageView.setVisibility(View.GONE);
        } else {
            readyImageView.setVisibility(View.INVISIBLE);
            checkImageView.setVisibility(View.GONE);
        }
    }

    /**
     * 根据模式改变界面显示
     */
    private void updateUI() {
        // Always refreshes the temperature unit icon and value, then sets the mode-specific
        // layout. Single mode shows the single icon and enables start only when ready == 1.
        // Continuous mode always enables start and mirrors the bean's hold into start's selection
        // and the hold icon.
        tempUnitImageView.setBackgroundResource(TemperatureUtils.getTempBg());
        tempText.setText((TemperatureUtils.getTemp((float) deviceData.getTemperature()) + ""));

        if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE) {
            modelImageButton.setBackgroundResource(com.ot.R.mipmap.locale_menu_single);
            startImageButton.setBackgroundResource(com.ot.R.drawable.selector_menu_start);
            singleImageView.setVisibility(View.VISIBLE);
            countImageView.setVisibility(View.GONE);
            holdImageView.setVisibility(View.GONE);
            if (deviceData.getReady() == 1) {
                startImageButton.setEnabled(true);
            } else {
                startImageButton.setEnabled(false);
            }
        } else {
            modelImageButton.setBackgroundResource(com.ot.R.mipmap.locale_menu_cont);
            startImageButton.setBackgroundResource(com.ot.R.drawable.selector_menu_hold);
            startImageButton.setEnabled(true);
            countImageView.setVisibility(View.VISIBLE);
            singleImageView.setVisibility(View.GONE);
            if (deviceData.getHold() == 1) {
                startImageButton.setSelected(true);
                holdImageView.setVisibility(View.VISIBLE);
            } else {
                startImageButton.setSelected(false);
                holdImageView.setVisibility(View.GONE);
            }
        }
    }

    private void refreshTableData() {
        // An empty cache returns early and leaves the table as last built, so rows are never
        // cleared here.
        List<DataLog> dataList = deviceData.getCacheShowList();
        if (dataList.isEmpty()) {
            return;
        }

        List<DataLog> dataTempList = new ArrayList<>();
        dataTempList.addAll(dataList);

        List<String> dataStringList = new ArrayList<>();
        for (int i = 0; i < dataTempList.size(); i++) {
            DataLog dataLog = dataTempList.get(i);
            // Rows are numbered downward from the list size. With 20 cached readings the first row
            // is labelled 20, and the loop stops after 15 rows at label 6.
            dataStringList.add((dataTempList.size() - i) + "");
            dataStringList.add(deviceType.getName());
            if (device.getType() == DeviceTypeEnum.COND) {
                dataStringList.add(BaseUtils.getType6Data(dataLog.getData(), device.getK()));
            } else {
                // Every row uses the bean's current decimal count, not a per-reading value.
                dataStringList.add(BaseUtils.getFormatData(dataLog.getData(), deviceData.getDecimalCount()));
            }
            dataStringList.add(TemperatureUtils.getTempStr((float) dataLog.getTemperature()));
            dataStringList.add(sdf.format(new Date(dataLog.getTime())));
            // The break comes after index 14's row is added, capping the table at 15 rows, or 75
            // strings.
            if (i >= 14) {
                break;
            }
        }

        String[] strings = new String[dataStringList.size()];
        int i = 0;
        for (String string : dataStringList) {
            strings[i] = string;
            i++;
        }

        // Title and content are staged statically again and the whole table is rebuilt, because
        // the content array is only read by setContent.
        LegacyTableView.insertLegacyTitle(titleArray);
        LegacyTableView.insertLegacyContent(strings);
        table.setTheme(LegacyTableView.CUSTOM);
        table.setTitle(LegacyTableView.readLegacyTitle());
        table.setContent(LegacyTableView.readLegacyContent());
        table.setTitleTextSize(DensityUtil.sp2px(this, 13));
        table.setTitleTextAlignment(LegacyTableView.CENTER);
        table.setContentTextAlignment(LegacyTableView.CENTER);
        table.setHeaderBackgroundLinearGradientTOP("#496aa9");
        table.setHeaderBackgroundLinearGradientBOTTOM("#496aa9");
        table.setContentTextSize(DensityUtil.sp2px(this, 12));
        table.setTablePadding(7);
        table.build();
    }

    /**
     * init chart style
     */
    private void initChart() {
        // disable description text
        chart.getDescription().setEnabled(false);
        // disable touch gestures
        chart.setTouchEnabled(false);
        // Touch is disabled above, so the drag, highlight and pinch settings that follow do not
        // respond to the user.
        chart.setDragDecelerationFrictionCoef(0.9f);
        // disable dragging
        chart.setDragEnabled(false);
        //设置坐标轴是否可以伸缩
        chart.setScaleEnabled(false);
        //设置坐标背景网格背景颜色
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        chart.setPinchZoom(true);
        // set an alternative background color
        chart.setBackgroundColor(Color.WHITE);

        //是否绘制X轴
        chart.getXAxis().setEnabled(true);
        chart.animateX(100);
        //获得legend，设置图例
        Legend legend = chart.getLegend();
        legend.setEnabled(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(9f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //轴网格显示
        xAxis.setDrawGridLines(true);
        //显示坐标值
        xAxis.setDrawLabels(true);
        // Asks for about 10 labels without forcing the count. Granularity 1 keeps labels on whole
        // x values, which are the list indexes DataValueFormatter looks up.
        xAxis.setLabelCount(10, false);
        xAxis.setGranularity(1f);
        // 自定义X轴值显示
        xAxis.setValueFormatter(new DataValueFormatter(tempDataList));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextSize(9f);
        leftAxis.setTextColor(Color.BLACK);
        // Starting ranges until the first refreshChartData: -1..15 on the left, and the
        // display-unit conversions of -20 and 80 on the right.
        leftAxis.setAxisMaximum(15f);
        leftAxis.setAxisMinimum(-1f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);
        // Left labels are truncated toward zero, so 7.9 prints as "7" and -0.5 prints as "0".
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // "value" represents the position of the label on the axis
                System.out.println("Y value==" + value);
                return (int) value + "";
            }
        });

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextSize(9f);
        rightAxis.setTextColor(Color.BLACK);
        rightAxis.setAxisMaximum(TemperatureUtils.getTemp(80));
        rightAxis.setAxisMinimum(TemperatureUtils.getTemp(-20));
        rightAxis.setDrawGridLines(true);
        rightAxis.setGranularityEnabled(true);
        // Right-axis labels are truncated to whole numbers the same way as the left axis.
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                //获取y轴字样 -> "value" 表示 轴上字标
                System.out.println("Y value==" + value);
                return (int) value + "";
            }
        });
    }

    /**
     * 获取曲线数据
     */
    private void refreshChartData() {
        System.out.println("refreshChartData");
        // The entry lists are emptied before they are refilled, because set1 and set2 keep using
        // them as their values after the first call.
        values1.clear();
        values2.clear();
        chart.notifyDataSetChanged();

        showDataList.clear();

        List<DataLog> dataList = deviceData.getCacheShowList();
        System.out.println("dataList==" + dataList.size());
        if (dataList != null) {
            showDataList.addAll(dataList);
        }
        // After reversing, the element the table lists first is plotted last, at the right edge of
        // the chart.
        Collections.reverse(showDataList);

        // Seeds for the axis range: readings start at 0..15 and temperatures at 20..80. Data can
        // only widen these bounds, never narrow them.
        float min1 = 0f;
        float min2 = 20f;
        float max1 = 15f;
        float max2 = 80;
        int dataSize = showDataList.size();
        // At most the last 10 points are plotted. Their x is their index in showDataList, so with
        // 25 readings x runs 15..24 and still matches tempDataList for the X labels.
        if (dataSize < 10) {
            for (int i = 0; i < dataSize; i++) {
                DataLog dataLog = showDataList.get(i);
                values1.add(new Entry(i, (float) dataLog.getData()));
                values2.add(new Entry(i, TemperatureUtils.getTemp((float) dataLog.getTemperature())));
                if (dataLog.getTemperature() > max2) {
                    max2 = (float) dataLog.getTemperature();
                }
                if (dataLog.getTemperature() < min2) {
                    min2 = (float) dataLog.getTemperature();
                }
                if (dataLog.getData() > max1) {
                    max1 = (float) dataLog.getData();
                }
                if (dataLog.getData() < min1) {
                    min1 = (float) dataLog.getData();
                }
            }
        } else {
            for (int i = dataSize - 10; i < dataSize; i++) {
                DataLog dataLog = showDataList.get(i);
                values1.add(new Entry(i, (float) dataLog.getData()));
                values2.add(new Entry(i, TemperatureUtils.getTemp((float) dataLog.getTemperature())));
                if (dataLog.getTemperature() > max2) {
                    max2 = (float) dataLog.getTemperature();
                }
                if (dataLog.getTemperature() < min2) {
                    min2 = (float) dataLog.getTemperature();
                }
                if (dataLog.getData() > max1) {
                    max1 = (float) dataLog.getData();
                }
                if (dataLog.getData() < min1) {
                    min1 = (float) dataLog.getData();
                }
            }
        }

        // Refilled in place after the loop so the X-axis formatter reads the same order as the
        // plotted indexes.
        tempDataList.clear();
        tempDataList.addAll(showDataList);

        LineDataSet set1, set2;
        // From the second call on, the existing data sets are reused and only their values are
        // swapped. The first call builds set1, labelled "pH", on the left axis and the temperature
        // set on the right axis.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);
            set1.setValues(values1);
            set2.setValues(values2);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.invalidate();
        } else {
            set1 = new LineDataSet(values1, "pH");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(Color.parseColor("#496aa9"));
            set1.setCircleColor(Color.BLACK);
            set1.setLineWidth(1f);
            set1.setFillColor(Color.parseColor("#bc8471"));
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            //圆点和起点是否镂空
            set1.setDrawCircleHole(false);


            set2 = new LineDataSet(values2, getString(com.ot.R.string.text_measurement_temp));
            set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set2.setColor(Color.parseColor("#d6a330"));
            set2.setCircleColor(Color.BLACK);
            set2.setLineWidth(1f);
            set2.setDrawCircleHole(true);


            // create a data object with the data sets
            LineData data = new LineData(set1, set2);
            data.setValueTextColor(Color.BLACK);
            data.setValueTextSize(9f);

            //是否显示点
            set1.setDrawCircles(false);
            set2.setDrawCircles(false);
            //绘制线上原点位置的数据显示，默认是绘制
            set1.setDrawValues(false);
            set2.setDrawValues(false);
            // set data
            chart.setData(data);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.invalidate();
        }

        // The right axis is padded 10 past the extremes before conversion by
        // TemperatureUtils.getTemp.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextSize(9f);
        rightAxis.setTextColor(Color.BLACK);
        rightAxis.setAxisMaximum(TemperatureUtils.getTemp(max2 + 10));
        rightAxis.setAxisMinimum(TemperatureUtils.getTemp(min2 - 10));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextSize(9f);
        leftAxis.setTextColor(Color.BLACK);
        // The left range grows by a third of each extreme, truncated: max 15 gives 20; min -3
        // gives -4; min 6 gives 4; min 0 stays 0.
        leftAxis.setAxisMaximum((int) (max1 + max1 / 3));
        if (min1 < 0) {
            leftAxis.setAxisMinimum((int) (min1 + min1 / 3));
        } else {
            leftAxis.setAxisMinimum((int) (min1 - min1 / 3));
        }
    }

    /**
     * The auto-save toggle is shown only in continuous mode while not holding, and its selection
     * mirrors autoSave == 1. Otherwise it becomes INVISIBLE, which keeps its layout space.
     */
    private void updateAutoSaveButton(DeviceModel device) {
        if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_CONT && device.getHold() == 0) {
            if (device.getAutoSave() == 1) {
                autoSaveImageButton.setSelected(true);
            } else {
                autoSaveImageButton.setSelected(false);
            }
            autoSaveImageButton.setVisibility(View.VISIBLE);
        } else {
            autoSaveImageButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps an X-axis value to the mm:ss time of the reading at that index. A value of 3.0 reads
     * element 3, and an index outside the list gives an empty label.
     */
    class DataValueFormatter extends ValueFormatter {
        private List<DataLog> showDataList;//x轴的标值
        private final SimpleDateFormat mFormat;

        public DataValueFormatter(List<DataLog> showDataList) {
            // The fixed English locale keeps the minute and second digits in Western numerals
            // whatever the device language is.
            mFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
            this.showDataList = showDataList;
        }

        @Override
        public String getFormattedValue(float value) {
            //此处简单的来显示一些特定数据
            int index = (int) value;
            System.out.println("X value==" + value);
            if (index < 0 || index >= showDataList.size()) {
                return "";
            } else {
                DataLog dataLog = showDataList.get(index);
                return mFormat.format(new Date(dataLog.getTime()));
            }
        }
    }
}
