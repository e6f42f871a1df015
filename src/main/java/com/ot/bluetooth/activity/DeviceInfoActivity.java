/*
 * Shows one Bluetooth measuring device's live reading, battery, signal and status icons, along
 * with a table and a line chart of its cached readings. It also lets the user save a reading,
 * toggle auto-save or hold, delete the device, or open the connection and hardware screens.
 * onCreate looks up the device by the "mac" extra in DeviceDao and its live DeviceDataBean in
 * TaskService.deviceDataMap, and closes the screen if either is missing. Live updates arrive as
 * CommonMessageEvent posts filtered by MAC, and refreshData, refreshTableData and refreshChartData
 * redraw from that shared bean. The global BaseUtils.dataCollecMode decides whether the start
 * button acts as a single-shot start or a continuous hold.
 */
package com.ot.bluetooth.activity;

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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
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
import com.gw.util.android.base.ThreadUtils;
import com.levitnudi.legacytableview.LegacyTableView;
import com.ot.R;
import com.ot.activity.DeviceHardwareInfoActivity;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DataLog;
import com.ot.common.bean.DeviceType;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.event.ToServiceMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.BattleUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceInfoActivity extends BaseActivity {
    private static final String TAG = "tag_device_info";
    /**
     * Formats each table row's measurement time as month-day plus clock time.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
    /**
     * Column headers, in the order each table row is filled in refreshTableData; onCreate replaces
     * the built-in defaults with localized string resources before the table is built.
     */
    private String[] titleArray = {"序号", "类型", "测量值", "温度", "测量时间"};
    private ScrollView scrollView;
    private ImageButton backImageButton;
    private ImageButton saveImageButton;
    private ImageButton autoSaveImageButton;
    private ImageButton infoImageButton;
    private ImageButton startImageButton;
    private ImageButton deleteImageButton;
    private ImageButton connectImageButton;
    private TextView nameText;
    private TextView snText;
    private TextView mainDataText;
    private TextView noneDataText;
    private TextView dataUnitText;
    private TextView noneBattleText;
    private TextView tempText;
    private TextView noneTempText;
    private ImageView typeImageView;
    private ImageView bluetoothImageView;
    private ImageView battleImageView;
    private ImageView checkImageView;
    private ImageView readyImageView;
    private ImageView singleImageView;
    private ImageView countImageView;
    private ImageView holdImageView;
    private ImageView tempImageView;
    private ImageView tempUnitImageView;
    private ImageView tempModeImageView;
    private ImageView saveImageView;
    private ImageView canConnectImageView;
    private LineChart chart;
    private LegacyTableView table;
    private DeviceModel device;
    private DeviceDao deviceDao;
    private DeviceDataDao deviceDataDao;
    private DeviceDataBean deviceData;
    /**
     * Scratch copy of the cached readings, reversed so that index 0 is the last entry of the cache
     * list; rebuilt on every chart refresh.
     */
    private final List<DataLog> showDataList = new ArrayList<>();
    /**
     * The same reversed list, handed to DataValueFormatter; it is refilled in place rather than
     * replaced, so the formatter created in initChart keeps seeing current data and x indices map
     * back to readings.
     */
    private final List<DataLog> tempDataList = new ArrayList<>();
    /**
     * Chart entries for the measurement line (left axis); the next list holds the temperature line
     * (right axis), converted by TemperatureUtils.
     */
    private ArrayList<Entry> values1 = new ArrayList<>();
    private ArrayList<Entry> values2 = new ArrayList<>();
    private DeviceType deviceType;
    private OptionsPickerView type6ShowOption;
    /**
     * Mirrors the device's stored M value, which is the picker index into
     * TypeUtils.type6ShowModelList.
     */
    private int selectedType6ModelIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.bt_activity_device_info);
        super.onCreate(savedInstanceState);
        deviceType = null;

        // The headers are replaced with resource strings here; this must happen before
        // insertLegacyTitle below reads the array.
        titleArray[0] = getString(R.string.text_no);
        titleArray[1] = getString(R.string.text_type);
        titleArray[2] = getString(R.string.text_measurement_data);
        titleArray[3] = getString(R.string.text_measurement_temp);
        titleArray[4] = getString(R.string.text_measurement_time);

        // Keeps the screen on while this activity is visible, so live readings stay in view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        // Three guards follow: a missing extra, a MAC with no stored device, or a device with no
        // live entry in TaskService.deviceDataMap each closes the screen before any view is looked
        // up. Every later method therefore assumes device and deviceData are non-null.
        String deviceMac = getIntent().getStringExtra("mac");
        if (deviceMac == null) {
            finish();
            return;
        }
        deviceDao = new DeviceDao(this);
        deviceDataDao = new DeviceDataDao(this);
        device = deviceDao.findByMac(deviceMac);
        if (device == null) {
            finish();
            return;
        }
        deviceType = TypeUtils.getType(device.getType());
        // The bean is shared with TaskService: this screen reads its values and also writes flags
        // such as the save tag, signal tag and hold back into it.
        deviceData = TaskService.deviceDataMap.get(device.getMac());
        if (deviceData == null) {
            finish();
            return;
        }

        scrollView = findViewById(R.id.scrollView);
        backImageButton = findViewById(R.id.ib_back);
        saveImageButton = findViewById(R.id.ib_save);
        autoSaveImageButton = findViewById(R.id.ib_auto_save);
        infoImageButton = findViewById(R.id.ib_info);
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
        battleImageView = findViewById(R.id.iv_battle);
        checkImageView = findViewById(R.id.iv_check);
        readyImageView = findViewById(R.id.iv_ready);
        singleImageView = findViewById(R.id.iv_single);
        countImageView = findViewById(R.id.iv_count);
        holdImageView = findViewById(R.id.iv_hold);
        tempImageView = findViewById(R.id.iv_temp);
        tempUnitImageView = findViewById(R.id.iv_temp_unit);
        tempModeImageView = findViewById(R.id.iv_temp_mode);
        saveImageView = findViewById(R.id.iv_save);
        canConnectImageView = findViewById(R.id.iv_can_connect);

        chart = findViewById(R.id.chart);
        initChart();

        table = findViewById(R.id.table);
        // LegacyTableView keeps title and content in class-level storage: the title is inserted
        // and read back here, while the content is read as it currently stands and is only
        // replaced by refreshTableData.
        LegacyTableView.insertLegacyTitle(titleArray);
        table.setTheme(LegacyTableView.CUSTOM);
        table.setTitle(LegacyTableView.readLegacyTitle());
        table.setContent(LegacyTableView.readLegacyContent());
        //标题文字大小
        table.setTitleTextSize(DensityUtil.sp2px(this, 13f));
        //标题文字对齐格式
        table.setTitleTextAlignment(LegacyTableView.CENTER);
        //标题背景颜色
        table.setHeaderBackgroundLinearGradientTOP("#496aa9");
        //标题背景颜色
        table.setHeaderBackgroundLinearGradientBOTTOM("#496aa9");
        //设置内容字体大小
        table.setContentTextSize(DensityUtil.sp2px(this, 12f));
        //设置内间距
        table.setTablePadding(7);
        table.setScrollContainer(false);
        table.setVerticalScrollBarEnabled(false);
        table.setHorizontalScrollBarEnabled(false);
        table.build();

        nameText.setText(device.getName());
        snText.setText("SN: " + device.getHardwareSn());
        // Initial render: updateUI sets the mode-dependent controls from the live bean, then
        // updateAutoSaveButton shows or hides auto-save from the stored device; the full data
        // refresh happens in onResume.
        updateUI();
        updateAutoSaveButton(device);

        // The activity itself handles these clicks and dispatches them by view identity in
        // onClick.
        backImageButton.setOnClickListener(this);
        saveImageButton.setOnClickListener(this);
        autoSaveImageButton.setOnClickListener(this);
        infoImageButton.setOnClickListener(this);
        startImageButton.setOnClickListener(this);
        deleteImageButton.setOnClickListener(this);
        connectImageButton.setOnClickListener(this);

        typeImageView.setOnClickListener(this);

        initPicker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the device from the database so stored changes are picked up; a device deleted
        // in the meantime closes this screen.
        device = deviceDao.findByMac(device.getMac());
        if (device == null) {
            finish();
            return;
        }
        refreshData(device.getMac());
        refreshTableData();
        refreshChartData();
        // Clears the global connecting flag and asks TaskService to start scanning again, sending
        // an EventBus event that wraps a command Intent, each time this screen comes to the front.
        BaseUtils.connecting = false;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.TaskService.CommandReceiver");
        intent.putExtra("command", BaseUtils.COMMAND_START_SCAN);
        EventBus.getDefault().post(new ToServiceMessageEvent("android.intent.action.TaskService.CommandReceiver", intent));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Clicks that ClickUtils reports as too fast are ignored, which debounces every button on
        // this screen.
        if (!ClickUtils.isFastClick()) {
            if (view == backImageButton) {
                finish();
            } else if (view == saveImageButton) {
                // Setting the save tag first makes refreshData below play the save animation and
                // then clear the tag, provided the reading is still current.
                deviceData.setSaveTag((byte) 1);
                refreshData(deviceData.getMac());
                // A reading that is absent or older than 10 s was reset by refreshData (status 0)
                // and is not saved.
                if (deviceData.getStatus() == 0) {
                    return;
                }
                Toast.makeText(this, R.string.tip_manual_save_data, Toast.LENGTH_SHORT).show();
                DeviceDataModel deviceDataModel = new DeviceDataModel();
                deviceDataModel.setTemperature(deviceData.getTemperature());
                deviceDataModel.setData(deviceData.getData());
                deviceDataModel.setDecimalCount(deviceData.getDecimalCount());
                deviceDataModel.setAddTime(System.currentTimeMillis());
                // Whole days since the epoch in UTC, at 86,400,000 ms per day, so an addTime of
                // 172,900,000 gives day 2.
                deviceDataModel.setDayTime(deviceDataModel.getAddTime() / 86400000L);
                deviceDataModel.setName(device.getName());
                deviceDataModel.setMac(device.getMac());
                deviceDataModel.setType(device.getType());
                // The way field is set to 1 on this manual-save path.
                deviceDataModel.setWay(1);
                deviceDataDao.create(deviceDataModel);
            } else if (view == autoSaveImageButton) {
                // Flips the selected state and the stored flag together (1 on, 0 off), persists
                // the device, then re-syncs the button from it.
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
                // In single mode the press is passed to deviceData.chanageMode. Otherwise it
                // toggles hold: hold becomes 1 if the button was unselected and 0 if it was
                // selected. The value is stored, copied into the live bean, and auto-save is
                // hidden while held.
                if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE) {
                    deviceData.chanageMode();
                } else {
                    if (startImageButton.isSelected()) {
                        device.setHold(0);
                    } else {
                        device.setHold(1);
                    }
                    startImageButton.setSelected(!startImageButton.isSelected());
                    deviceDao.update(device);
                    deviceData.setHold(device.getHold());
                    updateAutoSaveButton(device);
                }
                // Both modes end by redrawing the status icons and mode controls from the updated
                // bean.
                updateStatusUI();
                updateUI();
            } else if (view == deleteImageButton) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the dialog closes only through its two buttons.
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.text_confirm_delete));
                builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Removes both the stored device and its live entry, so
                        // TaskService.deviceDataMap no longer holds this MAC, then leaves the
                        // screen.
                        deviceDao.delete(device.getId());
                        TaskService.deviceDataMap.remove(device.getMac());
                        finish();
                    }
                });
                builder.show();
            } else if (view == connectImageButton) {
                Intent intent_main = new Intent(this, DeviceConnectForAutoReadActivity.class);
                intent_main.putExtra("mac", device.getMac());
                startActivity(intent_main);
            } else if (view == infoImageButton) {
                Intent intent = new Intent(this, DeviceHardwareInfoActivity.class);
                intent.putExtra("mac", device.getMac());
                startActivity(intent);
            } else if (view == typeImageView) {
                // Only type 6 devices have the display-model picker; taps on the icon for other
                // types do nothing.
                if (device.getType() == 6) {
                    type6ShowOption.show();
                }
            }
        }
    }

    /**
     * Runs on the main thread, so it can touch views directly; events with other actions or other
     * MACs are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent event) {
        String action = event.getCmd();
        Intent intent = event.getIntent();
        Log.i(TAG, "MainActivity onReceive action=" + action);
        if (action.equals("android.intent.action.main.BaseReceiver")) {
            int command = intent.getIntExtra("command", 0);
            Log.i(TAG, "MainActivity onReceive command=" + command);
            String mac = intent.getStringExtra("mac");
            if (mac != null && mac.equals(device.getMac())) {
                // COMMAND_UPDATE_DATA redraws only the live reading, while
                // COMMAND_UPDATE_DATA_SHOW redraws the table and chart from the cached list.
                if (command == BaseUtils.COMMAND_UPDATE_DATA) {
                    //刷新数据View
                    refreshData(mac);
                } else if (command == BaseUtils.COMMAND_UPDATE_DATA_SHOW) {
                    //刷新数据列表View
                    refreshTableData();
                    //刷新曲线Chart
                    refreshChartData();
                } else if (command == BaseUtils.COMMAND_UPDATE_CONNECT_DATA) {
                    if (mac.equals(device.getMac())) {
                        // The button is enabled first, but refreshData right after disables it
                        // again unless the bean holds a connectable reading (data type 1) updated
                        // within 10 s.
                        connectImageButton.setEnabled(true);
                        refreshData(mac);
                    }
                }
            }
        }
    }

    /**
     * 刷新数据
     *
     * @param mac 设备 mac 地址
     */
    private void refreshData(String mac) {
        // Works through a chain of gates, each of which can end the redraw early: a fresh
        // connectable reading, then a missing or stale reading, then a MAC mismatch, then an empty
        // battery. Only a reading that passes all four gets its values displayed.
        if (deviceData == null) {
            return;
        }
        // The unit, type icon and temperature-mode icon are updated before any gate, so they
        // change even when no reading is shown, for example right after the picker changes M.
        TypeUtils.TypeData typeData = TypeUtils.getShowMainData(device.getType(), device.getM(), deviceData.getData(), deviceData.getDecimalCount());
        dataUnitText.setText(typeData.getUnit());
        typeImageView.setBackgroundResource(typeData.getResId());

        if (device.getTempMode() == 1) {
            tempModeImageView.setBackgroundResource(R.mipmap.locale_ic_temp_auto);
        } else {
            tempModeImageView.setBackgroundResource(R.mipmap.locale_ic_temp_manual);
        }

        // Fresh means updated at most 10,000 ms ago: a bean with data type 1 updated 9,500 ms ago
        // takes this branch, while one updated 10,001 ms ago falls through.
        if (deviceData.getDataType() == 1 && System.currentTimeMillis() - deviceData.getUpdateTime() <= 10000) {
            // The signal tag is consumed here, so the connect animation restarts once per new
            // signal rather than on every redraw; calling stop() before start() restarts it from
            // the first frame.
            if (deviceData.getSignalTag() == 1) {
                deviceData.setSignalTag((byte) 0);
                bluetoothImageView.setBackgroundResource(R.drawable.animation_bluetooth_connect);
                AnimationDrawable animationDrawable = (AnimationDrawable) bluetoothImageView.getBackground();
                animationDrawable.stop();
                animationDrawable.start();
            }
            canConnectImageView.setVisibility(View.VISIBLE); //可连接的时候 需要 显示小红点 提示
            connectImageButton.setEnabled(true);
            startImageButton.setEnabled(false);
            mainDataText.setVisibility(View.INVISIBLE);
            tempText.setVisibility(View.INVISIBLE);
            noneBattleText.setVisibility(View.INVISIBLE);
            checkImageView.setVisibility(View.GONE);
            readyImageView.setVisibility(View.GONE);
            saveImageView.setVisibility(View.GONE);
            holdImageView.setVisibility(View.GONE);
            noneDataText.setVisibility(View.GONE);
            noneTempText.setVisibility(View.VISIBLE);
            // The battery icon is drawn at level 0 in this state.
            BattleUtils.updateBattleView(battleImageView, 0);
            return;
        } else {
            canConnectImageView.setVisibility(View.GONE);
            connectImageButton.setEnabled(false);
        }

        // An update time of 0 means no reading yet, and a reading older than 10 s or with status 0
        // also counts as no data. The reset here is what makes the save handler later see status 0
        // and skip saving.
        if (deviceData == null || deviceData.getUpdateTime() == 0 || System.currentTimeMillis() - deviceData.getUpdateTime() > 10000 || deviceData.getStatus() == 0) {
            mainDataText.setVisibility(View.INVISIBLE);
            tempText.setVisibility(View.INVISIBLE);
            noneBattleText.setVisibility(View.INVISIBLE);
            startImageButton.setEnabled(false);
            checkImageView.setVisibility(View.GONE);
            readyImageView.setVisibility(View.GONE);
            saveImageView.setVisibility(View.GONE);
            noneDataText.setVisibility(View.VISIBLE);
            noneTempText.setVisibility(View.VISIBLE);
            bluetoothImageView.setVisibility(View.VISIBLE);
            bluetoothImageView.setBackgroundResource(R.mipmap.bluetooth_outline);
            BattleUtils.updateBattleView(battleImageView, 0);
            if (deviceData != null) {
                //重置数据
                deviceData.reset();
            }
            return;
        }

        // This check comes after the staleness check, so a call with another MAC or null still
        // blanks and resets a stale reading but never draws new values.
        if (mac == null || !mac.equals(device.getMac())) {
            return;
        }

        //蓝牙信号强度 图标更新
        if (deviceData.getSignalTag() == 1) {
            deviceData.setSignalTag((byte) 0);
            if (bluetoothImageView.getVisibility() != View.VISIBLE) {
                bluetoothImageView.setVisibility(View.VISIBLE);
            }
            if (deviceData.getDataType() == 0) {
                bluetoothImageView.setBackgroundResource(R.drawable.animation_bluetooth);
            } else {
                bluetoothImageView.setBackgroundResource(R.drawable.animation_bluetooth_connect);
            }
            AnimationDrawable animationDrawable = (AnimationDrawable) bluetoothImageView.getBackground();
            animationDrawable.stop();
            animationDrawable.start();
        }
        // The warning thermometer appears only when the temperature status is 0 and the
        // temperature text was already visible from the previous redraw; the first redraw after a
        // blank state shows the plain icon.
        if (deviceData.getTempStatus() == 0 && tempText.getVisibility() == View.VISIBLE) {
            tempImageView.setBackgroundResource(R.mipmap.ic_thermometer_warn);
        } else {
            tempImageView.setBackgroundResource(R.mipmap.ic_thermometer);
        }
        int battle = deviceData.getBattle();
        //电量展示
        BattleUtils.updateBattleView(battleImageView, battle);
        // 没电了  不显示任何 数据
        if (battle == 0) {
            mainDataText.setVisibility(View.INVISIBLE);
            tempText.setVisibility(View.INVISIBLE);
            noneDataText.setVisibility(View.INVISIBLE);
            checkImageView.setVisibility(View.GONE);
            readyImageView.setVisibility(View.GONE);
            saveImageView.setVisibility(View.GONE);
            noneTempText.setVisibility(View.VISIBLE);
            noneBattleText.setVisibility(View.VISIBLE);
            return;
        }
        noneBattleText.setVisibility(View.INVISIBLE);
        noneDataText.setVisibility(View.INVISIBLE);
        noneTempText.setVisibility(View.INVISIBLE);
        mainDataText.setVisibility(View.VISIBLE);
        tempText.setVisibility(View.VISIBLE);
        updateStatusUI();
        // In single mode, start is allowed when the device is ready or no measurement has started;
        // in continuous mode the button stays as updateUI set it.
        if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE) {
            if (deviceData.getReady() == 1 || deviceData.getStart() == 0) {
                startImageButton.setEnabled(true);
            } else {
                startImageButton.setEnabled(false);
            }
        }
        // A set save tag plays the save animation once and is then cleared; without the tag, the
        // save icon is hidden.
        if (deviceData.getSaveTag() == 1) {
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
        if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE) {
            // Before a single measurement starts, the type's default value and 25 degrees
            // (converted to the current unit) are shown instead of the bean's values.
            if (deviceData.getStart() == 0) {
                //显示测量类型所有的默认数据
                mainDataText.setText("" + TypeUtils.getType(device.getType()).getDefaultData());
                tempText.setText("" + TemperatureUtils.getTemp(25f));
            } else {
                //显示当前测量数据
                mainDataText.setText("" + typeData.getMainData());
                tempText.setText("" + TemperatureUtils.getTemp((float) deviceData.getTemperature()));
            }
        } else {
            //显示实时测量数据
            mainDataText.setText("" + typeData.getMainData());
            tempText.setText("" + TemperatureUtils.getTemp((float) deviceData.getTemperature()));
        }
    }

    /**
     * Picks one of three status states from the live bean. Measuring (not ready, and either a
     * started single measurement or an unheld continuous one) shows the animated check icon; ready
     * shows the ready icon; anything else hides both. The check animation starts only when the
     * icon becomes visible, so repeated calls while measuring do not restart it; ready is hidden
     * with INVISIBLE, keeping its space, while check uses GONE.
     */
    private void updateStatusUI() {
        if (deviceData.getReady() == 0 &&
                ((BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE && deviceData.getStart() == 1) || (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_CONT && deviceData.getHold() == 0))) {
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
     * Sets the controls that depend on collect mode and temperature unit. Single mode uses the
     * start selector and the single-mode icon; continuous mode uses the hold selector, the count
     * icon, and a selected state and hold icon that mirror the bean's hold flag. Called at
     * creation and after each start or hold press.
     */
    private void updateUI() {
        tempUnitImageView.setBackgroundResource(TemperatureUtils.getTempBg());
        tempText.setText("" + TemperatureUtils.getTemp((float) deviceData.getTemperature()));
        if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE) {
            startImageButton.setBackgroundResource(R.drawable.selector_menu_start);
            singleImageView.setVisibility(View.VISIBLE);
            countImageView.setVisibility(View.GONE);
            holdImageView.setVisibility(View.GONE);
            if (deviceData.getReady() == 1 || deviceData.getStart() == 0) {
                startImageButton.setEnabled(true);
            } else {
                startImageButton.setEnabled(false);
            }
        } else {
            startImageButton.setBackgroundResource(R.drawable.selector_menu_hold);
            startImageButton.setEnabled(true);
            countImageView.setVisibility(View.VISIBLE);
            if (deviceData.getHold() == 1) {
                startImageButton.setSelected(true);
                holdImageView.setVisibility(View.VISIBLE);
            } else {
                startImageButton.setSelected(false);
                holdImageView.setVisibility(View.GONE);
            }
            singleImageView.setVisibility(View.GONE);
        }
    }

    private void refreshTableData() {
        // Builds the table from the bean's cached list; an empty list returns early and leaves the
        // previous table in place.
        List<DataLog> old = deviceData.getCacheShowList();
        if (old.isEmpty()) {
            return;
        }
        List<DataLog> dataList = new ArrayList<DataLog>();
        dataList.addAll(old);
        List<String> resultList = new ArrayList<String>();
        for (int i = 0; i < dataList.size(); i++) {
            DataLog dataLog = dataList.get(i);
            // Each row adds five cells in header order. Row numbers count down from the list size:
            // with 20 cached entries the rows read 20, 19 and so on, and the break after index 14
            // stops at 6, so at most 15 rows appear.
            resultList.add("" + (dataList.size() - i));
            resultList.add(deviceType.getName());
            // Every row uses the current bean's decimal count, not a per-reading one.
            resultList.add("" + TypeUtils.getShowMainData(device.getType(), device.getM(), dataLog.getData(), deviceData.getDecimalCount()).getMainData());
            resultList.add(TemperatureUtils.getTempStr((float) dataLog.getTemperature()));
            resultList.add(sdf.format(new Date(dataLog.getTime())));
            if (i >= 14) {  //最多显示15条数据
                break;
            }
        }
        // Copies the flat cell list into the String array that insertLegacyContent takes.
        String[] content = new String[resultList.size()];
        int j = 0;
        for (Iterator iterator = resultList.iterator(); iterator.hasNext(); ) {
            content[j++] = (String) iterator.next();
        }
        // Title and content are reinserted and all styling is reapplied before build(), matching
        // the onCreate setup plus centered content.
        LegacyTableView.insertLegacyTitle(titleArray);
        LegacyTableView.insertLegacyContent(content);
        table.setTheme(LegacyTableView.CUSTOM);
        table.setTitle(LegacyTableView.readLegacyTitle());
        table.setContent(LegacyTableView.readLegacyContent());
        //标题文字大小
        table.setTitleTextSize(DensityUtil.sp2px(this, 13f));
        //标题文字对齐格式
        table.setTitleTextAlignment(LegacyTableView.CENTER);
        //内容文字对齐格式
        table.setContentTextAlignment(LegacyTableView.CENTER);
        //标题背景颜色
        table.setHeaderBackgroundLinearGradientTOP("#496aa9");
        //标题背景颜色
        table.setHeaderBackgroundLinearGradientBOTTOM("#496aa9");
        //设置内容字体大小
        table.setContentTextSize(DensityUtil.sp2px(this, 12f));
        //设置内间距
        table.setTablePadding(7);
        table.build();
    }

    /**
     * Configures the chart as display-only with touch turned off, an x-axis labelled through
     * DataValueFormatter, and two y-axes: left for the measurement and right for temperature. The
     * axis ranges set here are placeholders that refreshChartData replaces on every refresh.
     */
    private void initChart() {
        // no description text
        chart.getDescription().setEnabled(false);

        chart.setTouchEnabled(false);

        chart.setDragDecelerationFrictionCoef(0.9f);

        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);

        // set an alternative background color
        chart.setBackgroundColor(Color.WHITE);

        chart.getXAxis().setEnabled(true);

        // animate calls invalidate()...
        chart.animateX(100);

        Legend l = chart.getLegend();
        l.setEnabled(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(9f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawLabels(true);
        xAxis.setLabelCount(10, false);
        xAxis.setGranularity(1f);
        // The formatter keeps a reference to tempDataList, which refreshChartData refills in
        // place, so labels always resolve against current data; granularity 1 keeps labels on
        // whole x indices.
        xAxis.setValueFormatter(new DataValueFormatter(tempDataList));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextSize(9f);
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setAxisMaximum(15f);
        leftAxis.setAxisMinimum(-1f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Labels are truncated toward zero, so 7.9 shows as 7 and -0.5 shows as 0.
                return "" + (int) value;
            }
        });

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextSize(9f);
        rightAxis.setTextColor(Color.BLACK);
        // Temperature bounds are given in the raw scale and passed through
        // TemperatureUtils.getTemp, so the axis matches the plotted temperature values.
        rightAxis.setAxisMaximum(TemperatureUtils.getTemp(80f));
        rightAxis.setAxisMinimum(TemperatureUtils.getTemp(-20f));
        rightAxis.setDrawGridLines(true);
        rightAxis.setGranularityEnabled(true);
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "" + (int) value;
            }
        });
    }

    /**
     * Plots at most the last 10 entries of the reversed cached list as two lines and resizes both
     * y-axes to fit them. The x values are positions in the reversed list: with 25 entries the
     * points have x 15 to 24, which DataValueFormatter turns back into times through tempDataList.
     * That list must therefore hold the same reversed order.
     */
    private void refreshChartData() {
        values1.clear();
        values2.clear();
        chart.notifyDataSetChanged();
        showDataList.clear();
        List<DataLog> old = deviceData.getCacheShowList();
        // A null cache leaves the chart empty instead of failing.
        if (old != null) {
            showDataList.addAll(old);
        }
        Collections.reverse(showDataList);
        int count = showDataList.size();
        // The starting bounds act as floors: before padding, temperature always spans at least 20
        // to 80 and the measurement at least 0 to 15. The bounds track raw temperatures while the
        // plotted values are converted, and the axis converts the bounds as well.
        float maxTemp = 80;
        float minTemp = 20;
        float maxData = 15;
        float minData = 0;
        // 曲线最多显示最后10条数据
        if (count < 10) {
            for (int i = 0; i < count; i++) {
                DataLog datalog = showDataList.get(i);
                float data = (float) TypeUtils.getShowMainData(device.getType(), device.getM(), datalog.getData(), deviceData.getDecimalCount()).getMainData();
                values1.add(new Entry(i, data));
                values2.add(new Entry(i, TemperatureUtils.getTemp((float) datalog.getTemperature())));
                if (datalog.getTemperature() > maxTemp) {
                    maxTemp = (float) datalog.getTemperature();
                }
                if (datalog.getTemperature() < minTemp) {
                    minTemp = (float) datalog.getTemperature();
                }
                if (data > maxData) {
                    maxData = data;
                }
                if (data < minData) {
                    minData = data;
                }
            }
        } else {
            // Same as the short-list branch, but starting 10 entries before the end.
            for (int i = count - 10; i < count; i++) {
                DataLog datalog = showDataList.get(i);
                float data = (float) TypeUtils.getShowMainData(device.getType(), device.getM(), datalog.getData(), deviceData.getDecimalCount()).getMainData();
                values1.add(new Entry(i, data));
                values2.add(new Entry(i, TemperatureUtils.getTemp((float) datalog.getTemperature())));
                if (datalog.getTemperature() > maxTemp) {
                    maxTemp = (float) datalog.getTemperature();
                }
                if (datalog.getTemperature() < minTemp) {
                    minTemp = (float) datalog.getTemperature();
                }
                if (data > maxData) {
                    maxData = data;
                }
                if (data < minData) {
                    minData = data;
                }
            }
        }
        tempDataList.clear();
        tempDataList.addAll(showDataList);

        LineDataSet set1, set2;
        // After the first refresh, the two existing data sets (index 0 measurement, index 1
        // temperature) just receive the new entry lists; otherwise they are created and styled
        // once here.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);
            set1.setValues(values1);
            set2.setValues(values2);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.invalidate();
        } else {
            set1 = new LineDataSet(values1, deviceType.getName());
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(Color.parseColor("#496aa9"));
            set1.setCircleColor(Color.BLACK);
            set1.setLineWidth(1f);
            set1.setFillColor(Color.parseColor("#bc8471"));
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);

            set2 = new LineDataSet(values2, getString(R.string.text_measurement_temp));
            set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set2.setColor(Color.parseColor("#d6a330"));
            set2.setCircleColor(Color.BLACK);
            set2.setLineWidth(1f);
            set2.setDrawCircleHole(true);

            LineData data2 = new LineData(set1, set2);
            data2.setValueTextColor(Color.BLACK);
            data2.setValueTextSize(9f);
            set1.setDrawCircles(false);
            set2.setDrawCircles(false);
            set1.setDrawValues(false);
            set2.setDrawValues(false);
            chart.setData(data2);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.invalidate();
        }
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextSize(9f);
        rightAxis.setTextColor(Color.BLACK);
        // The temperature axis gets 10 degrees of raw padding on each side: readings between 18
        // and 35 give bounds of 80 and 18, so the axis runs from 8 to 90 before conversion.
        rightAxis.setAxisMaximum(TemperatureUtils.getTemp(maxTemp + 10));
        rightAxis.setAxisMinimum(TemperatureUtils.getTemp(minTemp - 10));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextSize(9f);
        leftAxis.setTextColor(Color.BLACK);
        // The measurement axis gets a third of headroom, truncated: maxData 15 gives 20, and 16
        // gives 21. Since minData starts at 0 and can only fall, the second branch always yields
        // 0, while a minimum of -6 gives -8.
        leftAxis.setAxisMaximum((int) (maxData + maxData / 3));
        if (minData < 0) {
            leftAxis.setAxisMinimum((int) (minData + minData / 3));
        } else {
            leftAxis.setAxisMinimum((int) (minData - minData / 3));
        }
    }

    /**
     * Auto-save is shown only in continuous mode while not held; otherwise it is hidden with
     * INVISIBLE, keeping its space. When shown, its selected state mirrors the stored flag (1
     * means selected).
     */
    private void updateAutoSaveButton(DeviceModel device) {
        if (BaseUtils.dataCollecMode != BaseUtils.DATA_COLLECT_MODE_CONT || device.getHold() != 0) {
            autoSaveImageButton.setVisibility(View.INVISIBLE);
        } else {
            if (device.getAutoSave() == 1) {
                autoSaveImageButton.setSelected(true);
            } else {
                autoSaveImageButton.setSelected(false);
            }
            autoSaveImageButton.setVisibility(View.VISIBLE);
        }
    }

    private void initPicker() {
        // Builds the type 6 display-model picker; its selection and the stored model index are
        // both the device's M value.
        type6ShowOption = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // The chosen index becomes the device's M value and is stored, and the reading is
                // redrawn with the new model through TypeUtils.getShowMainData.
                selectedType6ModelIndex = options1;
                device.setM(options1);
                deviceDao.update(device);
                refreshData(device.getMac());
                // The posted runnable runs on the UI thread: it pauses 200 ms, then returns the
                // page to the top.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        ThreadUtils.sleep(200L);
                        scrollView.scrollTo(0, 0);
                        scrollView.smoothScrollTo(0, 0);
                    }
                });
            }
        })
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {  //监听滑动
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {

                    }
                })
                .setCancelText(getResources().getString(R.string.text_cancel))//取消按钮文字
                .setSubmitText(getResources().getString(R.string.text_confirm))//确认按钮文字
                .setItemVisibleCount(4)//可见条目数
                .setOutSideCancelable(false)//点击屏幕，点在控件外部范围时，是否取消显示
                .isDialog(false)//是否弹出对话框
                .build();
        type6ShowOption.isDialog();
        // The options come from TypeUtils.type6ShowModelList and the initial selection is the
        // stored M, so M must be a valid index into that list.
        type6ShowOption.setPicker(TypeUtils.type6ShowModelList);
        selectedType6ModelIndex = device.getM();
        type6ShowOption.setSelectOptions(selectedType6ModelIndex);
    }

    /**
     * x轴显示 把测量时间转化为 分钟 : 秒
     **/
    class DataValueFormatter extends ValueFormatter {
        private final SimpleDateFormat mFormat;
        private List<DataLog> showDataList;

        public DataValueFormatter(List<DataLog> showDataList) {
            this.mFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
            this.showDataList = showDataList;
        }

        @Override
        public String getFormattedValue(float value) {
            // Truncates the axis value to an index into the shared list; a value of -1.0, or index
            // 3 with only 3 entries, yields an empty label.
            int index = (int) value;
            if (index < 0 || index >= showDataList.size()) {
                return "";
            }
            DataLog data = showDataList.get(index);
            // Only minutes and seconds are shown, so readings exactly one hour apart get the same
            // label.
            return mFormat.format(new Date(data.getTime()));
        }
    }
}
