/*
 * Runs one USB serial device as a Modbus RTU master and shows it in a list. Each request is built
 * by modbusRtuMaster, written with syncWriteData, and tagged with a step number in the shared
 * command field. The data callback branches on that number and usually sends the next request,
 * forming chains for identification (1-7), timer polling (11-13), reads (21-24, 31-36), settings
 * writes (40-43) and calibration (51-78). Opening the port starts identification, the timer starts
 * polling, and EventBus events start the rest. Results go to deviceDao, BaseUtils.usbDeviceDataMap
 * and WiredCommonMessageEvent posts, and only one chain can be tracked at a time because each new
 * request overwrites command.
 */
package com.ot.wired.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.base.error.SerialErrorType;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.base.ByteArrayUtils;
import com.gw.util.android.base.MathUtils;
import com.gw.util.android.base.ThreadUtils;
import com.ot.activity.BluetoothMainActivity;
import com.ot.activity.DataRecordActivity;
import com.ot.activity.SettingActivity;
import com.ot.apapter.BaseRecyclerViewAdapter;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DeviceType;
import com.ot.common.bean.WriteCalBean;
import com.ot.common.bean.WriteSettingBean;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.DeviceTypeEnum;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.common.utils.AddressUtils;
import com.ot.common.utils.BaseUtil;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.ConnectWay;
import com.ot.common.utils.TypeUtils;
import com.ot.common.utils.modbus.IEEE754Utils;
import com.ot.common.utils.modbus.ModbusError;
import com.ot.common.utils.modbus.ModbusRtuMaster;
import com.ot.ilet.rs.R;
import com.ot.wired.adapter.DeviceAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The toolbar buttons pass this activity as their click listener, so their taps arrive in the
 * onClick override below; all serial steps share the fields declared here.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "TAG_MainActivity";
    private static final String ACTION_USB_PERMISSION = "cn.zenmerel.wchusbdriver.USB_PERMISSION";
    /**
     * The launch action and each onNewIntent action are compared to this USB attach action, and
     * only a match opens the serial port.
     */
    private static final String ACTION_USB = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    /**
     * Period in milliseconds of timeoutTask, its first delay, and the amount added to
     * tempAutoSaveTime on each tick.
     */
    public static final long TASK_TIME = 1990;

    Thread readThread;
    /**
     * First device returned by enumDevice in openSerial, or null when none was listed; every
     * Modbus write in this class goes to port 0 of this device.
     */
    UsbDevice usbDevice;
    private RecyclerView deviceRecyclerView;
    /**
     * Backing list of deviceAdapter; reloadDeviceData clears it and adds at most the one stored
     * device whose mac equals tempMac, so the list never shows more than one row.
     */
    private List<DeviceModel> deviceList = Collections.synchronizedList(new ArrayList<DeviceModel>());
    private DeviceAdapter deviceAdapter;
    private DeviceDao deviceDao;
    private DeviceDataDao deviceDataDao;
    private ImageButton recordButton;
    private ImageButton settingButton;
    private ImageButton saveButton;

    /**
     * Builds every request frame; the reply frames are parsed by hand in the data callback, with
     * data bytes starting at index 3.
     */
    private ModbusRtuMaster modbusRtuMaster = new ModbusRtuMaster();
    /**
     * Modbus slave address of every frame sent here; nothing in this class changes it from 1.
     */
    private int slave = 1;
    /**
     * Step number of the reply currently expected. Each sender sets it before syncWriteData so the
     * callback picks the right branch when the reply arrives; a write result of zero or less puts
     * it back to 0, where no branch matches and any reply is dropped.
     */
    private int command;
    /**
     * Loop condition of ReadThread: its constructor sets it to true and stopReadThread sets it to
     * false.
     */
    boolean flag;
    private boolean isOpen = false;
    /**
     * MAC text built from the step 1 reply; while it is empty, reloadDeviceData leaves the list
     * empty.
     */
    private String tempMac = "";
    /**
     * Stored model of the identified device, looked up or created in step 2 and updated by steps 3
     * to 7; steps 11, 23, 32 and later steps check its type.
     */
    private DeviceModel device;
    /**
     * Prefix of generated names, so a new device gets a name like LS-<type name>-01.
     */
    private final String nameTitle = "LS-";
    /**
     * Milliseconds counted toward the next automatic save. With autoSaveTime 60 the counter is
     * 59700 after 30 ticks and 61690 after 31, so a save happens on every 31st tick and the
     * counter restarts at 0.
     */
    private long tempAutoSaveTime = 0;
    /**
     * When 1, each timer tick starts the live read chain at step 11; any other value makes ticks
     * only reload the list. Steps 6 and 7 set it to 1 once identification finishes, and being
     * static it keeps its value across instances.
     */
    public static int serialModel;
    /**
     * MAC of the identified device; steps 13 and 71 use it as the key into
     * BaseUtils.usbDeviceDataMap.
     */
    public static String selectMac = "";
    /**
     * Main value carried between steps: step 11 or 21 sets it, and step 13 or 23 uses it together
     * with the temperature set in step 12 or 22.
     */
    private float mainData;
    private float temperature;
    /**
     * Next number tried by getAutoName. It only moves forward while the activity lives.
     */
    int num = 1;
    /**
     * Collects rate, addr, slope, tempMode, manualTemp and shutdownTime over steps 31 to 36 before
     * they are copied into one event. It is never cleared, so later runs overwrite the same keys,
     * and step 77 also stores slope here; Hashtable rejects null keys and values.
     */
    private Map<String, Object> settingInfoMap = new Hashtable<>();
    /**
     * Holds data, temp, vo and k for one on-demand read; step 23 clears it and puts k as 0, and
     * step 24 replaces k for COND devices.
     */
    private Map<String, Object> tempDataMap = new Hashtable<>();
    /**
     * Setting values taken from the write event; steps 40 and 41 read the shutdown time, the mode
     * and the manual temperature from it.
     */
    private WriteSettingBean settingBean = new WriteSettingBean();
    /**
     * Calibration request filled by the COMMAND_WRITE_DEVICE_CAL_PH thread; writeCalData and step
     * 51 use getIndex() minus 1 into the address arrays, so the index must be 1 to 5.
     */
    private WriteCalBean calBean = new WriteCalBean();
    /**
     * java.util.Timer runs timeoutTask on its own background thread, not on the main thread;
     * onDestroy cancels it.
     */
    private Timer timeoutTimer = new Timer();
    /**
     * Each tick does three things in order: it asks the handler to check for a lost device, saves
     * readings once tempAutoSaveTime reaches the auto-save period, and then either starts a live
     * read or reloads the list.
     */
    private TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
            // The offline check reads and resets lastUpdateTime, so it runs as message 1 on the
            // handler rather than on this timer thread.
            handler.sendEmptyMessage(1);
            tempAutoSaveTime += TASK_TIME;
            // BaseUtil.autoSaveTime is in seconds and the counter is in milliseconds, hence the
            // factor 1000.
            if (tempAutoSaveTime >= BaseUtil.autoSaveTime * 1000) {
                tempAutoSaveTime = 0;
                // Every stored device is considered, but only those with a data bean in
                // usbDeviceDataMap can be saved.
                List<DeviceModel> dbList = deviceDao.findList();
                if (dbList != null && dbList.size() > 0) {
                    for (DeviceModel deviceModel : dbList) {
                        DeviceDataBean deviceDataBean = BaseUtils.usbDeviceDataMap.get(deviceModel.getMac());
                        if (deviceDataBean != null) {
                            // Step 13 adds to this cache on each live reading, so an empty cache
                            // means there is no reading to store.
                            if (deviceDataBean.getCacheList() == null || deviceDataBean.getCacheList().isEmpty()) {
                                continue;
                            }
                            // Readings older than 60000 ms are skipped: a device updated 45 s ago
                            // is saved, and one updated 61 s ago is not.
                            long time = System.currentTimeMillis() - deviceDataBean.getUpdateTime();
                            if (time > 60 * 1000) {
                                continue;
                            }
                            DeviceDataModel dataModel = new DeviceDataModel();
                            dataModel.setTemperature(deviceDataBean.getTemperature());
                            dataModel.setData(deviceDataBean.getData());
                            dataModel.setAddTime(System.currentTimeMillis());
                            // dayTime is the whole number of days since the epoch, by integer
                            // division; an addTime of 172800000 gives 2, and 259199999 still gives
                            // 2.
                            dataModel.setDayTime(dataModel.getAddTime() / 86400000l);
                            dataModel.setName(deviceModel.getName());
                            dataModel.setMac(deviceModel.getMac());
                            dataModel.setType(deviceModel.getType());
                            // Way 2 marks an automatic save; the manual save in onClick writes way
                            // 1.
                            dataModel.setWay(2);
                            deviceDataDao.create(dataModel);
                        }
                    }
                }
            }
            // readDeviceData is posted to the main thread, so the step 11 request is sent from
            // there; ticks before identification only reload the list through message 11.
            if (serialModel == 1) {
                //定时读取数据
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            readDeviceData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                handler.sendEmptyMessage(11);
            }

        }
    };
    /**
     * Time of the last completed live reading, set at the end of step 13; 0 means there has been
     * none since start or since the last offline event.
     */
    private long lastUpdateTime = 0;
    /**
     * Created with no Looper argument while the activity is being built on the main thread, so
     * messages from the timer thread and the serial callback are handled there. A what of 1 runs
     * the offline check, and 11 reloads the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                long diffTime = System.currentTimeMillis() - lastUpdateTime;
                // Fires once per gap: a reading must have been seen (lastUpdateTime above 0) and
                // more than OUTLINE_TIME ms must have passed. Resetting the time to 0 stops
                // repeats until step 13 sets it again, and this event carries no mac, unlike the
                // one step 13 posts.
                if (diffTime > BaseUtil.OUTLINE_TIME && lastUpdateTime > 0) {
                    lastUpdateTime = 0;
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.main.BaseReceiver");
                    intent.putExtra("command", BaseUtil.COMMAND_UPDATE_DATA);
                    EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                }
            } else if (msg.what == 11) {
                reloadDeviceData();
            }
        }
    };
    /**
     * Start registers of the five calibration points, indexed by calibration index minus 1, with
     * each value spanning two registers; index 3 gives register 34 for phDatas and 44 for voDatas.
     */
    private static int[] calWritePhArray = {30, 32, 34, 36, 38};
    private static int[] calWriteVoArray = {40, 42, 44, 46, 48};

    /**
     * Preferences are copied into static BaseUtil fields first, then the DAOs, list and buttons
     * are set up. The poll timer is scheduled only when USB host is supported, because the other
     * branch ends the process.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wired_activity_main);
        BaseUtil.connectWay = ConnectWay.WIFRED;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        String action = intent.getAction();
        Log.i(TAG, "MainActivity onCreate");
        Log.i(TAG, "action -- " + action);
        // Each preference falls back to its default when absent, so a first run still gets a
        // temperature unit, language, decimals, auto-save period and collect mode.
        SharedPreferences sp = getSharedPreferences(BaseUtil.KEY_SP, Context.MODE_PRIVATE);
        BaseUtil.tempUint = sp.getInt(BaseUtil.KEY_TEMP_UINT, BaseUtil.TEMP_C);
        BaseUtil.language = sp.getInt(BaseUtil.KEY_LANGUAGE, BaseUtil.LANGUAGE_ZH);
        BaseUtil.dataDecimal = sp.getInt(BaseUtil.KEY_TEMP_DATA_DECIMAL, BaseUtil.DECIMAL2);
        BaseUtil.autoSaveTime = sp.getInt(BaseUtil.KEY_AUTO_SAVE_TIME, BaseUtil.DEFAULT_AUTO_SAVE_TIME);

        BaseUtil.dataCollecMode = sp.getInt(BaseUtil.KEY_DATA_COLLECT_MODE, BaseUtil.DATA_COLLECT_MODE_SINGLE);

        deviceDao = new DeviceDao(this);
        deviceDataDao = new DeviceDataDao(this);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));
        deviceRecyclerView = findViewById(R.id.rv_device);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        deviceRecyclerView.setLayoutManager(linearLayoutManager);
        deviceAdapter = new DeviceAdapter(this, deviceList);
        deviceRecyclerView.setAdapter(deviceAdapter);
        saveButton = findViewById(R.id.ib_save);
        recordButton = findViewById(R.id.ib_record);
        settingButton = findViewById(R.id.ib_setting);
        // Without the USB host feature the process exits at once, so nothing below runs.
        if (!UsbFeatureSupported()) {
            //如果设备不支持 usb host feature则退出
            System.exit(0);
            return;
        } else {
            //设置usb状态监听，主要对USB插拔状态进行监听
            setUsbStateListener();
            // Only a launch caused by a device attach opens the port here; other launches wait for
            // a later attach intent in onNewIntent.
            if (ACTION_USB.equals(action)) {
                //当前有设备插入，打开串口
                openSerial();
            }
        }
        // The first tick comes after 1990 ms and the rest every 1990 ms, until onDestroy cancels
        // the timer.
        timeoutTimer.schedule(timeoutTask, TASK_TIME, TASK_TIME);
        deviceAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Log.i(TAG, "MainActivity onItemClick");
                // ClickUtils.isFastClick drops a tap it judges too close to the previous one.
                if (ClickUtils.isFastClick()) {
                    return;
                }
                DeviceModel deviceModel = deviceList.get(position);
                // DeviceInfoActivity gets only the mac, which is also the key of the device's
                // entry in BaseUtils.usbDeviceDataMap.
                Intent intent = new Intent(MainActivity.this, DeviceInfoActivity.class);
                intent.putExtra("mac", deviceModel.getMac());
                startActivity(intent);

            }

            @Override
            public void onHeaderClick(View view) {
                Log.i(TAG, "MainActivity onHeaderClick");
            }

            @Override
            public void onFooterClick(View view) {
                Log.i(TAG, "MainActivity onFooterClick");
                if (ClickUtils.isFastClick()) {
                    return;
                }
            }
        });
        saveButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);

        // stopService has no effect when TaskService is not running, so this call does nothing on
        // a launch where it was not started.
        Intent srvIntent = new Intent(MainActivity.this, TaskService.class);
        stopService(srvIntent);
    }

    /**
     * An attach intent delivered to the running instance opens the port again; openSerial leaves a
     * device that is already connected as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "MainActivity onNewIntent");
        isOpen = false;
        String action = intent.getAction();
        Log.i(TAG, "action -- " + action);
        if (ACTION_USB.equals(action)) {
            openSerial();
        }
    }

    /**
     * Reloads the list each time this screen returns. A positive serialModel is forced back to 1
     * so polling resumes, while 0 keeps polling off until identification completes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reloadDeviceData();
        if (serialModel > 0) {
            serialModel = 1;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancelling the timer stops further ticks. Clearing the USB listener means a later detach no
     * longer starts BluetoothMainActivity from this destroyed instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeoutTimer.cancel();
        // Closing the port also drops its data and modem callbacks.
        if (usbDevice != null && WCHUARTManager.getInstance().isConnected(usbDevice)) {
            WCHUARTManager.getInstance().disconnect(usbDevice);
        }
        WCHUARTManager.getInstance().setUsbStateListener(null);
    }

    /**
     * Settings and records open new screens. Save writes one way-1 row for each listed device
     * whose data is at most 5000 ms old, has status 1 and a positive battle value, and sets save
     * tag 1 on its bean; data 3000 ms old with battle 80 is saved, but data 6000 ms old is not.
     */
    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == settingButton) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (v == saveButton) {
            Toast.makeText(this, R.string.tip_manual_save_data, Toast.LENGTH_SHORT).show();
            for (DeviceModel deviceModel : deviceList) {
                DeviceDataBean deviceDataBean = BaseUtils.usbDeviceDataMap.get(deviceModel.getMac());
                if (deviceDataBean != null) {
                    long time = System.currentTimeMillis() - deviceDataBean.getUpdateTime();
                    if (time <= 5000 && deviceDataBean.getStatus() == 1) {
                        if (deviceDataBean.getBattle() <= 0) {
                            continue;
                        }
                        deviceDataBean.setSaveTag((byte) 0x1);
                        DeviceDataModel dataModel = new DeviceDataModel();
                        dataModel.setTemperature(deviceDataBean.getTemperature());
                        dataModel.setData(deviceDataBean.getData());
                        dataModel.setAddTime(System.currentTimeMillis());
                        dataModel.setDayTime(dataModel.getAddTime() / 86400000l);
                        dataModel.setName(deviceModel.getName());
                        dataModel.setMac(deviceModel.getMac());
                        dataModel.setType(deviceModel.getType());
                        dataModel.setWay(1);
                        deviceDataDao.create(dataModel);
                    }
                }
            }
            reloadDeviceData();
        } else if (v == recordButton) {
            startActivity(new Intent(this, DataRecordActivity.class));
        }
    }

    /**
     * Turns the common event into the wired one, keeping the same cmd and intent, so both event
     * types reach the same dispatcher.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent event) {
        onMessageEvent(new WiredCommonMessageEvent(event.getCmd(), event.getIntent()));
    }

    /**
     * Runs on the main thread and acts only on the action android.intent.action.main.BaseReceiver.
     * Each command either sends the first request of a chain or, for the calibration write, hands
     * the work to a background thread; the replies are handled in registerDataCallback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WiredCommonMessageEvent event) {
        Intent intent = event.getIntent();
        String action = event.getCmd();
        Log.i(TAG, "MainActivity onReceive action=" + action);
        if (action.equals("android.intent.action.main.BaseReceiver")) {
            int command = intent.getIntExtra("command", 0);
            Log.i(TAG, "MainActivity onReceive command=" + command);
            if (command == BaseUtil.COMMAND_READ_DEVICE_DATA) {
                //采集基础数据
                try {
                    readBaseData();
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtil.COMMAND_READ_DEVICE_SETTING) {
                //读取参数
                try {
                    readSettingData();
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtil.COMMAND_READ_DEVICE_SETTING_RESET) {
                //复位校准数据
                try {
                    resetCalData();
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtil.COMMAND_WRITE_DEVICE_SETTING) {
                //写设置数据
                int tempMode = intent.getIntExtra("tempModel", 1);
                int shutdownTime = intent.getIntExtra("shutdownTime", 20);
                float manualTemp = intent.getFloatExtra("manualTemp", 25);
                // Missing extras fall back to mode 1, shutdown time 20 and manual temperature 25;
                // writeSettingData then starts step 40 with these values.
                settingBean.setTempMode(tempMode);
                settingBean.setShutdownTime(shutdownTime);
                settingBean.setManualTemp(manualTemp);
                writeSettingData();
            } else if (command == BaseUtil.COMMAND_READ_DEVICE_CAL_DEFAULT) {
                //读取校准设置数据
                int index = intent.getIntExtra("index", 0);
                // A missing index arrives as 0, which readCalDataDefault ignores without sending
                // anything.
                readCalDataDefault(index);
            } else if (command == BaseUtil.COMMAND_WRITE_DEVICE_CAL_PH) {
                //下发校准数据
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            // The 1500 ms wait runs on this new thread, so the main thread is not
                            // held, and the extras are read only after it.
                            ThreadUtils.sleep(1500);
                            int index = intent.getIntExtra("index", 0);
                            int type = intent.getIntExtra("type", 0);
                            int operate = intent.getIntExtra("operate", 1);
                            int[] phDatas = intent.getIntArrayExtra("phDatas");
                            int[] voDatas = intent.getIntArrayExtra("voDatas");
                            calBean.setCalOperate(operate);
                            calBean.setPhDatas(phDatas);
                            calBean.setVoDatas(voDatas);
                            calBean.setIndex(index);
                            // Operate 1 writes the calibration values, and only for index 1 to 5,
                            // the range the address arrays cover; an index of 0 or 6 sends
                            // nothing.
                            if (operate == 1) {
                                if (index > 0 && index <= 5) {
                                    writeCalData(type);
                                }
                            } else {
                                // Operate 2 writes 55 to register 78 for DO and COND devices, with
                                // the replies handled in steps 56 and 76. Other types write the
                                // index to register 28 and continue at step 53, and any other
                                // operate value sends nothing.
                                if (operate == 2) {
                                    if (type == DeviceTypeEnum.DO) {
                                        byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                                        MainActivity.this.command = 56;
                                        int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                        if (result <= 0) {
                                            MainActivity.this.command = 0;
                                        }
                                    } else if (type == DeviceTypeEnum.COND) {
                                        byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                                        MainActivity.this.command = 76;
                                        int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                        if (result <= 0) {
                                            MainActivity.this.command = 0;
                                        }
                                    } else {
                                        byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 28, calBean.getIndex());
                                        MainActivity.this.command = 53;
                                        int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                        if (result <= 0) {
                                            MainActivity.this.command = 0;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (command == BaseUtil.COMMAND_WRITE_DEVICE_CAL_CANCEL) {
                // Writes 55 to register 77; step 72 reports the reply as
                // COMMAND_WRITE_DEVICE_CAL_CANCEL_CALLBACK.
                try {
                    byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 77, 55);
                    this.command = 72;
                    int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                    if (result <= 0) {
                        this.command = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtil.COMMAND_CAL_TYPE2) {
                // Writes the two voDatas values to registers 58 and 59; step 73 answers with
                // COMMAND_WRITE_DEVICE_CAL and no data extra.
                try {
                    int[] voDatas = intent.getIntArrayExtra("voDatas");
                    byte[] buffer = modbusRtuMaster.writeHoldingRegisters(slave, 58, 2, voDatas);
                    this.command = 73;
                    int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                    if (result <= 0) {
                        this.command = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtil.COMMAND_CAL_SAVE) {
                // Writes 55 to register 78, the same write that ends the settings and calibration
                // chains; step 74 answers with COMMAND_CAL_SAVE_CALLBACK.
                try {
                    byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                    this.command = 74;
                    int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                    if (result <= 0) {
                        this.command = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showToast(String msg) {
    }

    /**
     * Called from onCreate and onNewIntent, so its sleeps of 500 ms and, after a good config, 2000
     * ms run on the main thread. Only the first enumerated device is used, and for one that is
     * already connected no new identification starts.
     */
    private void openSerial() {
        ThreadUtils.sleep(500);
        try {
            //获取连接的设备
            ArrayList<UsbDevice> usbList = WCHUARTManager.getInstance().enumDevice();
            // With nothing attached, usbDevice becomes null and no request is sent.
            if (usbList.size() == 0) {
                //没有设备时置空
                usbDevice = null;
                return;
            }
            usbDevice = usbList.get(0);
            if (WCHUARTManager.getInstance().isConnected(usbDevice)) {
                //串口已打开，不再重复打开
            } else {
                boolean flag = WCHUARTManager.getInstance().openDevice(usbDevice);
                if (flag) {
                    //打开串口之后.获取串口总数
                    int serialCount = 0;
                    try {
                        serialCount = WCHUARTManager.getInstance().getSerialCount(usbDevice);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.out.println("serialCount-------" + serialCount);
                    //注册串口状态监听
                    registerModemStatusCallback(usbDevice);
                    //设置串口数据回调监听
                    registerDataCallback(usbDevice);
                    // Port 0 is set to 9600, with the remaining frame settings passed as 8, 1, 0
                    // and false; the identification chain starts only if this succeeds.
                    boolean config = WCHUARTManager.getInstance().setSerialParameter(usbDevice, 0, 9600, 8, 1, 0, false);
                    if (config) {
                        Toast.makeText(this, "Config successfully", Toast.LENGTH_SHORT).show();
                        ThreadUtils.sleep(2000);
                        // readDevice sends the step 1 request, and the data callback registered
                        // just above is the only path for its reply, so it must be in place first.
                        readDevice();
                    } else {
                        Toast.makeText(this, "Config failed!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (ChipException e) {
            // 芯片异常在此处忽略
        } catch (NoPermissionException e) {
            // A missing permission leads to a permission request instead; the port is not opened
            // in this call.
            requestPermission(usbDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置USB状态监听
     */
    private void setUsbStateListener() {
        WCHUARTManager.getInstance().setUsbStateListener(new IUsbStateChange() {
            @Override
            public void usbDeviceAttach(UsbDevice usbDevice) {
            }

            @Override
            public void usbDeviceDetach(UsbDevice usbDevice) {
                // On unplug, this returns to BluetoothMainActivity, clearing the activities
                // above it, and closes this screen.
                Intent intent = new Intent(MainActivity.this, BluetoothMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                MainActivity.this.finish();
            }

            @Override
            public void usbDevicePermission(UsbDevice usbDevice, boolean b) {
            }
        });
    }

    /**
     * 读取设备
     */
    private void readDevice() throws Exception {
        // Reads registers 171 to 173. A Modbus reply to this has 1 address, 1 function and 1 count
        // byte, 6 data bytes and 2 CRC bytes, which is the length 11 that step 1 checks.
        byte[] buffer = modbusRtuMaster.readHoldingRegisters(slave, 171, 3);
        command = 1;
        WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
    }

    /**
     * 读取数据
     */
    private void readDeviceData() throws ModbusError {
        // Registers 0 and 1 give the main value in step 11, which then reads 2-3 and, in step 12,
        // 128-129. This chain feeds the live data bean, unlike readBaseData.
        try {
            byte[] buffer = modbusRtuMaster.readHoldingRegisters(slave, 0, 2);
            command = 11;
            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
            if (result <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the same first two registers as readDeviceData but tags the reply 21, so the result
     * goes back as a COMMAND_READ_DEVICE_DATA_CALLBACK event with data, temp, vo and k instead of
     * updating the live bean.
     */
    private void readBaseData() throws ModbusError {
        try {
            byte[] buffer = modbusRtuMaster.readHoldingRegisters(slave, 0, 2);
            command = 21;
            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
            if (result <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers 20 and 21 hold the rate read in step 31; the chain then reads 22, the slope pair,
     * 23, 24-25 and 76 before one event reports all of them.
     */
    private void readSettingData() throws ModbusError {
        try {
            byte[] buffer = modbusRtuMaster.readHoldingRegisters(slave, 20, 2);
            command = 31;
            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
            if (result <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes 55 to register 79; step 61 replies with COMMAND_READ_DEVICE_SETTING_RESET_CALLBACK.
     */
    private void resetCalData() throws ModbusError {
        try {
            byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 79, 55);
            command = 61;
            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
            if (result <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeSettingData() {
        try {
            // Step 40 writes the temperature mode to register 23 first. Its reply triggers the
            // shutdown time write (step 41), then the manual temperature write and step 43.
            byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 23, settingBean.getTempMode());
            command = 40;
            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
            if (result <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readCalDataDefault(int index) {
        // Only indexes 1..5 are valid; any other index sends nothing.
        if (index < 1 || index > 5) {
            return;
        }
        try {
            // Index 2 reads registers 32 and 33; step 71 decodes them as a float rounded to the
            // device's decimal count.
            byte[] buffer = modbusRtuMaster.readHoldingRegisters(slave, calWritePhArray[index - 1], 2);
            command = 71;
            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
            if (result <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the two phDatas values at calWritePhArray[index - 1], which is 30 and 31 for index 1.
     * Non-COND devices continue at step 51, which writes voDatas at the matching calWriteVoArray
     * entry; COND devices continue at step 75, which writes 0 to register 40.
     */
    private void writeCalData(int type) throws ModbusError {
        try {
            byte[] buffer = modbusRtuMaster.writeHoldingRegisters(slave, calWritePhArray[calBean.getIndex() - 1], 2, calBean.getPhDatas());
            command = 51;
            if (type == DeviceTypeEnum.COND) {
                command = 75;
            }
            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
            if (result <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, from the handler, onResume and onClick. Besides rebuilding the
     * list, it makes sure the listed device has a bean in usbDeviceDataMap, creating one from the
     * stored type, mode and hold when it is missing.
     */
    private void reloadDeviceData() {
        try {
            List<DeviceModel> nativeModelList = deviceDao.findAllList();
            deviceList.clear();
            if (nativeModelList != null && !tempMac.isEmpty()) {
                for (DeviceModel deviceModel : nativeModelList) {
                    if (deviceModel.getMac().equals(tempMac)) {
                        deviceList.add(deviceModel);
                        DeviceDataBean matchBean = BaseUtils.usbDeviceDataMap.get(deviceModel.getMac());
                        if (matchBean == null) {
                            BaseUtils.usbDeviceDataMap.put(deviceModel.getMac(), new DeviceDataBean(deviceModel.getMac(), deviceModel.getType(), deviceModel.getMode(), deviceModel.getHold()));
                        }
                        break;
                    }
                }
            }
            deviceAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Tries numbers from num up to 99 written with two digits, so 7 becomes 07 and 42 stays 42,
     * and takes the first name deviceDao does not have. With num 1 and 01 and 02 taken, it returns
     * LS-<type name>-03 and sets num to 4; if 1 to 99 are all taken, it returns the prefix with no
     * number and num ends at 100.
     */
    private String getAutoName(DeviceType deviceType) {
        String autoName = nameTitle + deviceType.getName() + "-";
        int where = num;
        for (; where < 100; where++) {
            String indexStr = where < 10 ? ("0" + where) : ("" + where);
            String name = autoName + indexStr;
            DeviceModel dbModel = deviceDao.findByName(name);
            if (dbModel == null) {
                num = where + 1;
                autoName = name;
                break;
            } else {
                num = where + 1;
            }
        }
        return autoName;
    }


    /**
     * 判断USB Host 功能是否支持
     */
    public boolean UsbFeatureSupported() {
        // USB host mode is what lets the phone drive the serial adapter; the answer comes from
        // PackageManager's list of system features.
        return this.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_USB_HOST);
    }

    /**
     * 注册串口状态监听
     */
    private void registerModemStatusCallback(UsbDevice usbDevice) {
        // The status change callback does nothing; each error callback asks the library for its
        // count of that error type on the reporting port and prints it.
        try {
            WCHUARTManager.getInstance().registerModemStatusCallback(usbDevice, new IModemStatus() {
                @Override
                public void onStatusChanged(int serialNumber, boolean dsr, boolean cts, boolean ri, boolean dcd) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onOverrunError(int serialNumber) {
                    try {
                        int count = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.OVERRUN);
                        System.out.println("overrun error: " + count);
                        System.out.println("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onParityError(int serialNumber) {
                    try {
                        int count = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.PARITY);
                        System.out.println("parity error: " + count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("parity error!");
                        }
                    });
                }

                @Override
                public void onFrameError(int serialNumber) {
                    try {
                        int count = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.FRAME);
                        System.out.println("frame error: " + count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("frame error!");
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于读取串口数据
     */
    private void registerDataCallback(UsbDevice usbDevice) {
        try {
            WCHUARTManager.getInstance().registerDataCallback(usbDevice, new IDataCallback() {
                @Override
                public void onData(int serialNumber, byte[] bytes, int length) {
                    // Exactly length bytes are copied, so every index read below must fall inside
                    // the reply. In a read reply, byte 0 is the slave address, 1 the function, 2
                    // the byte count, and data starts at 3 with two bytes per register.
                    byte[] readBuffer = new byte[length];
                    System.arraycopy(bytes, 0, readBuffer, 0, length);
                    // Only an 11-byte reply counts as the step 1 answer; any other length leaves
                    // command at 1 and nothing more is sent.
                    if (command == 1 && length == 11) {
                        //得到设备mac
                        byte[] macByte = new byte[]{readBuffer[7], readBuffer[8], readBuffer[5], readBuffer[6], readBuffer[3], readBuffer[4]};
                        // The three registers are taken last first while each keeps its byte
                        // order, so data 11 22 33 44 55 66 becomes bytes 55 66 33 44 11 22, and
                        // any spaces in the hex text are replaced by colons.
                        tempMac = ByteArrayUtils.bytes2HexString(macByte).replace(" ", ":").trim();
                        try {
                            // Step 2 reads register 80, whose value selects the device type.
                            byte[] buffer = modbusRtuMaster.readHoldingRegister(slave, 80);
                            command = 2;
                            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                            if (result <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 2 && length == 7) {
                        //去数据库查询当前设备是否存在，存在更新时间，不存在新增
                        String mac = tempMac;
                        // A one-register reply is 7 bytes, the length this branch requires; when
                        // TypeUtils.getType returns null, the chain stops with command left at 2.
                        int deviceType = MathUtils.getInteger(readBuffer[3], readBuffer[4]);
                        DeviceType type = TypeUtils.getType(deviceType);
                        if (type == null) {
                            Toast.makeText(MainActivity.this, R.string.text_unknow_device, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A known mac only gets a new update time. A new mac gets a generated
                        // name, a stored row and a fresh data bean, so later live reads find an
                        // entry for it.
                        device = deviceDao.findByMac(mac);
                        if (device == null) {
                            String autoName = nameTitle + type.getName() + "-0";
                            for (int i = 1; i < 10; i++) {
                                DeviceModel dbModel = deviceDao.findByName(autoName + i);
                                if (dbModel == null) {
                                    break;
                                }
                            }
                            device = new DeviceModel();
                            autoName = getAutoName(type);
                            device.setName(autoName);
                            device.setMac(mac);
                            device.setType((byte) type.getType());
                            device.setAddTime(System.currentTimeMillis());
                            device.setUpdateTime(System.currentTimeMillis());
                            deviceDao.create(device);
                            BaseUtils.usbDeviceDataMap.put(device.getMac(), new DeviceDataBean(device.getMac(), device.getType(), device.getMode(), device.getHold()));
                        } else {
                            device.setUpdateTime(System.currentTimeMillis());
                            deviceDao.update(device);
                        }
                        //读取温度模式
                        try {
                            byte[] buffer = modbusRtuMaster.readHoldingRegister(slave, 23);
                            command = 3;
                            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                            if (result <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 3) {
                        showToast("3");
                        // Any nonzero mode is stored as 1, and the row is updated only when the
                        // stored mode differs.
                        int tempMode = MathUtils.getInteger(readBuffer[3], readBuffer[4]);
                        if (tempMode == 0) {
                            tempMode = 0;
                        } else {
                            tempMode = 1;
                        }
                        if (device.getTempMode() != tempMode) {
                            device.setTempMode(tempMode);
                            deviceDao.update(device);
                        }
                        //读取固件版本
                        try {
                            byte[] buffer = modbusRtuMaster.readHoldingRegister(slave, AddressUtils.deviceDataAddrArray[0]);
                            command = 4;
                            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                            if (result <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 4) {
                        showToast("4");
                        // The version digits are the low nibble of the first data byte and the two
                        // nibbles of the second, so bytes 0x01 0x23 give 1.2.3.
                        String version = (readBuffer[3] & 0x0F) + "." + ((readBuffer[4] & 0xFF) >> 4) + "." + (readBuffer[4] & 0x0F);
                        device.setFirmwareVersion(version);
                        deviceDao.update(device);
                        //读取硬件型号
                        try {
                            // Five registers give a 15-byte reply with 10 data bytes at indexes 3
                            // to 12, which step 5 reads as text.
                            byte[] buffer = modbusRtuMaster.readHoldingRegisters(slave, AddressUtils.deviceDataAddrArray[1], 5);
                            command = 5;
                            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                            if (result <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 5) {
                        showToast("5");
                        // Each register holds two characters, second byte first, so data bytes B A
                        // D C give ABCD. A zero byte ends the text, and a character still waiting
                        // for its pair at that point is not added.
                        String model = "";
                        String temp = "";
                        for (int i = 0; i < 10; i++) {
                            String element = "";
                            byte elementByte = readBuffer[i + 3];
                            if (elementByte == 0) {
                                break;
                            }
                            int position = elementByte & 0x000000FF;
                            element = (char) position + element;

                            if (i % 2 == 0) {
                                temp = element;
                            } else {
                                temp = element + temp;
                                model += temp;
                            }
                        }
                        device.setHardwareType(model);
                        deviceDao.update(device);
                        //读取硬件ID
                        try {
                            // Six registers are requested, but step 6 decodes only the first 10
                            // data bytes.
                            byte[] buffer = modbusRtuMaster.readHoldingRegisters(slave, AddressUtils.deviceDataAddrArray[2], 6);
                            command = 6;
                            int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                            if (result <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 6) {
                        showToast("6");
                        String serialNum = "";
                        String temp = "";
                        for (int i = 0; i < 10; i++) {
                            int position = readBuffer[i + 3] & 0x000000FF;
                            String element = (char) position + "";
                            if (i % 2 == 0) {
                                element = (i == 8) ? "" : element;
                                temp = element;
                            } else {
                                temp = element + temp;
                                serialNum += temp;
                            }
                        }
                        device.setHardwareSn(serialNum);
                        deviceDao.update(device);
                        // Only COND devices need the extra register 73 read of step 7; other types
                        // finish identification here.
                        if (device.getType() == DeviceTypeEnum.COND) {
                            //读取K值
                            try {
                                byte[] buffer = modbusRtuMaster.readHoldingRegister(slave, 73);
                                command = 7;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Finishing identification sets selectMac, turns on timer polling,
                            // sets the chain back to idle and reloads the list so the device row
                            // appears.
                            selectMac = device.getMac();
                            serialModel = 1;
                            command = 0;
                            handler.sendEmptyMessage(11);
                        }
                    } else if (command == 7) {
                        // Stores register 73 through setK, then finishes identification the same
                        // way step 6 does for other types.
                        int kValue = MathUtils.getInteger(readBuffer[3], readBuffer[4]);
                        device.setK(kValue);
                        deviceDao.update(device);
                        selectMac = device.getMac();
                        serialModel = 1;
                        command = 0;
                        handler.sendEmptyMessage(11);
                    } else {
                        if (command == 11) {
                            //主测量值
                            byte[] buffer = new byte[4];
                            // A float spans two registers with the low word first, so the words
                            // are swapped before decoding and data bytes a b c d become c d a b.
                            // Steps 12, 13, 21 to 23, 33, 35, 55, 71 and 77 do the same.
                            buffer[0] = readBuffer[5];
                            buffer[1] = readBuffer[6];
                            buffer[2] = readBuffer[3];
                            buffer[3] = readBuffer[4];
                            try {
                                BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(buffer).setScale(4, RoundingMode.HALF_UP);
                                mainData = bigDecimal.floatValue();
                                Log.i(TAG, "主测量值  -- " + mainData);
                                // For ION devices the value is clamped to the range 0.01 to
                                // 999999, so 0.004 becomes 0.01 and 1234567 becomes 999999.
                                if (device.getType() == DeviceTypeEnum.ION) {
                                    if (mainData > 999999) {
                                        mainData = 999999;
                                    } else if (mainData < 0.01) {
                                        mainData = (float) 0.01;
                                    }
                                }
                                // Registers 2 and 3 hold the temperature float decoded in step 12.
                                byte[] buffer1 = modbusRtuMaster.readHoldingRegisters(slave, 2, 2);
                                command = 12;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer1, buffer1.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 12) {
                            //温度
                            byte[] buffer = new byte[4];
                            buffer[0] = readBuffer[5];
                            buffer[1] = readBuffer[6];
                            buffer[2] = readBuffer[3];
                            buffer[3] = readBuffer[4];
                            try {
                                BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(buffer).setScale(1, RoundingMode.HALF_UP);
                                temperature = bigDecimal.floatValue();
                                // The temperature keeps 1 decimal; next, the two registers at 128
                                // give the battle value handled in step 13.
                                byte[] buffer1 = modbusRtuMaster.readHoldingRegisters(slave, 128, 2);
                                command = 13;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer1, buffer1.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 13) {
                            try {
                                //电量
                                byte[] battleBuffer = new byte[4];
                                battleBuffer[0] = readBuffer[5];
                                battleBuffer[1] = readBuffer[6];
                                battleBuffer[2] = readBuffer[3];
                                battleBuffer[3] = readBuffer[4];
                                BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(battleBuffer).setScale(1, RoundingMode.HALF_UP);
                                // The value is rounded half up to 1 decimal and then truncated by
                                // intValue, so 87.46 becomes 87.5 and then 87.
                                int battle = bigDecimal.intValue();
                                // With no bean for selectMac the reading is dropped, and
                                // lastUpdateTime is not advanced.
                                DeviceDataBean deviceDataBean = BaseUtils.usbDeviceDataMap.get(selectMac);
                                if (deviceDataBean == null) {
                                    return;
                                }
                                long time = System.currentTimeMillis();
                                // The shown data and temperature change only in mode 1 when ready
                                // is not 1, or in mode 2 when hold is 0. Otherwise they stay fixed
                                // while the cache below still records the new reading, and beans
                                // of any other mode never get them updated here.
                                if ((deviceDataBean.getMode() == 1 && deviceDataBean.getReady() != 1) || (deviceDataBean.getMode() == 2 && deviceDataBean.getHold() == 0)) {
                                    deviceDataBean.setData(mainData);
                                    deviceDataBean.setTemperature(temperature);
                                }
                                deviceDataBean.setDataType((byte) 0);
                                deviceDataBean.setBattle(battle);
                                deviceDataBean.setSignalTag((byte) 1);
                                deviceDataBean.setUpdateTime(time);
                                // addCache feeds the timer's automatic save, which skips any bean
                                // whose cache is empty.
                                deviceDataBean.addCache(time, mainData, temperature, 0);
                                // command stays 13 after this step; the next tick's readDeviceData
                                // sets it to 11 again.
                                handler.sendEmptyMessage(11);
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtil.COMMAND_UPDATE_DATA);
                                intent.putExtra("mac", selectMac);
                                EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                                // Restarts the handler's offline check from this moment.
                                lastUpdateTime = System.currentTimeMillis();
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 21) {
                            //主测量值
                            byte[] buffer = new byte[4];
                            buffer[0] = readBuffer[5];
                            buffer[1] = readBuffer[6];
                            buffer[2] = readBuffer[3];
                            buffer[3] = readBuffer[4];
                            try {
                                BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(buffer).setScale(4, RoundingMode.HALF_UP);
                                mainData = bigDecimal.floatValue();
                                // Step 21 works like step 11 but without the ION clamp, then reads
                                // registers 2 and 3 as step 22.
                                byte[] buffer1 = modbusRtuMaster.readHoldingRegisters(slave, 2, 2);
                                command = 22;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer1, buffer1.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 22) {
                            //温度
                            byte[] buffer = new byte[4];
                            buffer[0] = readBuffer[5];
                            buffer[1] = readBuffer[6];
                            buffer[2] = readBuffer[3];
                            buffer[3] = readBuffer[4];
                            try {
                                BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(buffer).setScale(1, RoundingMode.HALF_UP);
                                temperature = bigDecimal.floatValue();
                                // Registers 4 and 5 are read as the vo value of step 23, which
                                // keeps 1 decimal.
                                byte[] buffer1 = modbusRtuMaster.readHoldingRegisters(slave, 4, 2);
                                command = 23;

                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer1, buffer1.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 23) {
                            try {
                                byte[] buffer = new byte[4];
                                buffer[0] = readBuffer[5];
                                buffer[1] = readBuffer[6];
                                buffer[2] = readBuffer[3];
                                buffer[3] = readBuffer[4];
                                BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(buffer).setScale(1, RoundingMode.HALF_UP);
                                float voData = bigDecimal.floatValue();
                                // The map is cleared so a COND k from an earlier read does not
                                // survive; k starts at 0, and only step 24 replaces it.
                                tempDataMap.clear();
                                tempDataMap.put("data", mainData);
                                tempDataMap.put("temp", temperature);
                                tempDataMap.put("vo", voData);
                                tempDataMap.put("k", 0);
                                // COND devices read register 73 as k in step 24 before the event
                                // is posted; other types post now with k at 0 and set command back
                                // to 0.
                                if (device.getType() == DeviceTypeEnum.COND) {
                                    command = 24;
                                    byte[] buffer1 = modbusRtuMaster.readHoldingRegister(slave, 73);
                                    int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer1, buffer1.length, 2000);
                                    if (result <= 0) {
                                        command = 0;
                                    }
                                } else {
                                    command = 0;
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.main.BaseReceiver");
                                    intent.putExtra("command", BaseUtil.COMMAND_READ_DEVICE_DATA_CALLBACK);
                                    Set<Map.Entry<String, Object>> entrySet = tempDataMap.entrySet();
                                    Iterator it = entrySet.iterator();
                                    while (it.hasNext()) {
                                        Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
                                        System.out.println("方法五的key为：" + entry.getKey() + ",value为：" + entry.getValue());
                                        // Casting to Number makes the compiler pick
                                        // Intent.putExtra(String, Serializable), so the Integer
                                        // and Float values travel as Serializable extras.
                                        intent.putExtra(entry.getKey(), (Number) entry.getValue());
                                    }
                                    EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 24) {
                            try {
                                // Step 24 stores register 73 as k and posts the same callback as
                                // the non-COND branch of step 23, now with the read k.
                                int kValue = MathUtils.getInteger(readBuffer[3], readBuffer[4]);
                                tempDataMap.put("k", kValue);
                                command = 0;
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtil.COMMAND_READ_DEVICE_DATA_CALLBACK);
                                Set<Map.Entry<String, Object>> entrySet = tempDataMap.entrySet();
                                Iterator it = entrySet.iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
                                    System.out.println("方法五的key为：" + entry.getKey() + ",value为：" + entry.getValue());
                                    intent.putExtra(entry.getKey(), (Number) entry.getValue());
                                }
                                EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 31) {
                            try {
                                // The rate is getInteger of bytes 5-6 times 256 plus getInteger of
                                // bytes 3-4, so results of 37 and 128 give 9600.
                                int rate = MathUtils.getInteger(readBuffer[5], readBuffer[6]) * 256 + MathUtils.getInteger(readBuffer[3], readBuffer[4]);
                                settingInfoMap.put("rate", rate);
                                byte[] buffer1 = modbusRtuMaster.readHoldingRegister(slave, 22);
                                command = 32;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer1, buffer1.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 32) {
                            try {
                                int addr = MathUtils.getInteger(readBuffer[3], readBuffer[4]);
                                settingInfoMap.put("addr", addr);
                                // The slope pair starts at register 50, or at 52 for COND devices.
                                int slopeAddr = 50;
                                if (device.getType() == DeviceTypeEnum.COND) {
                                    slopeAddr = 52;
                                }
                                byte[] buffer1 = modbusRtuMaster.readHoldingRegisters(slave, slopeAddr, 2);
                                command = 33;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer1, buffer1.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 33) {
                            try {
                                byte[] buffer = new byte[4];
                                buffer[0] = readBuffer[5];
                                buffer[1] = readBuffer[6];
                                buffer[2] = readBuffer[3];
                                buffer[3] = readBuffer[4];
                                // The slope float is scaled by 100 and rounded half up to 4
                                // decimals, so a stored 0.985 is reported as 98.5.
                                BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(buffer).multiply(BigDecimal.valueOf(100)).setScale(4, RoundingMode.HALF_UP);
                                float slope = bigDecimal.floatValue();
                                settingInfoMap.put("slope", slope);
                                byte[] buffer1 = modbusRtuMaster.readHoldingRegister(slave, 23);
                                command = 34;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer1, buffer1.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 34) {
                            try {
                                // Unlike step 3, the raw mode value is reported without folding
                                // nonzero values to 1.
                                int tempMode = MathUtils.getInteger(readBuffer[3], readBuffer[4]);
                                settingInfoMap.put("tempMode", tempMode);
                                byte[] buffer1 = modbusRtuMaster.readHoldingRegisters(slave, 24, 2);
                                command = 35;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer1, buffer1.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 35) {
                            try {
                                byte[] buffer = new byte[4];
                                buffer[0] = readBuffer[5];
                                buffer[1] = readBuffer[6];
                                buffer[2] = readBuffer[3];
                                buffer[3] = readBuffer[4];
                                // Registers 24 and 25 give manualTemp with 4 decimals; step 36
                                // then reads register 76 as shutdownTime.
                                BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(buffer).setScale(4, RoundingMode.HALF_UP);
                                float manualTemp = bigDecimal.floatValue();
                                settingInfoMap.put("manualTemp", manualTemp);
                                byte[] buffer1 = modbusRtuMaster.readHoldingRegister(slave, 76);
                                command = 36;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer1, buffer1.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 36) {
                            try {
                                int shutdownTime = MathUtils.getInteger(readBuffer[3], readBuffer[4]);
                                settingInfoMap.put("shutdownTime", shutdownTime);
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtil.COMMAND_READ_DEVICE_SETTING_CALLBACK);
                                // All six collected values are added as extras and posted as
                                // COMMAND_READ_DEVICE_SETTING_CALLBACK, with command left at 36.
                                Set<Map.Entry<String, Object>> entrySet = settingInfoMap.entrySet();
                                Iterator it = entrySet.iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
                                    System.out.println("方法五的key为：" + entry.getKey() + ",value为：" + entry.getValue());
                                    intent.putExtra(entry.getKey(), (Number) entry.getValue());
                                }
                                EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 40) {
                            try {
                                byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 76, settingBean.getShutdownTime());
                                command = 41;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 41) {
                            try {
                                // In the manual temperature mode (not 1), registers 24-25 get the
                                // float with the low word first, mirroring how floats are read.
                                // Both branches end at step 43.
                                if (settingBean.getTempMode() != 1) {
                                    byte[] tempBytes = IEEE754Utils.singleToBytes(settingBean.getManualTemp());
                                    byte[] buffer = modbusRtuMaster.writeHoldingRegisters(slave, 24, 2, new int[]{MathUtils.getInteger(tempBytes[2], tempBytes[3]), MathUtils.getInteger(tempBytes[0], tempBytes[1])});
                                    command = 42;
                                    int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                    if (result <= 0) {
                                        command = 0;
                                    }
                                } else {
                                    byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                                    command = 43;
                                    int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                    if (result <= 0) {
                                        command = 0;
                                    }
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 42) {
                            try {
                                byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                                command = 43;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 43) {
                            try {
                                // Step 43 is the last reply of the settings write and is reported
                                // as COMMAND_WRITE_DEVICE_SETTING_CALLBACK, with command left at
                                // 43.
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_SETTING_CALLBACK);
                                EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 51) {
                            try {
                                // Non-COND calibration continues by writing the two voDatas values
                                // at calWriteVoArray[index - 1], which is 40 and 41 for index 1,
                                // and ends at step 52.
                                byte[] buffer = modbusRtuMaster.writeHoldingRegisters(slave, calWriteVoArray[calBean.getIndex() - 1], 2, calBean.getVoDatas());
                                command = 52;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 52) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                                // Step 52 puts data 0 as an int, while step 56 puts a float 0.
                                intent.putExtra("data", 0);
                                EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 53) {
                            try {
                                // This is operate 2 for types other than DO and COND: after the
                                // index write to register 28, 55 goes to register 78, then step 54
                                // reads the slope pair at 50.
                                byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                                command = 54;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 54) {
                            try {
                                // Waits 1000 ms on the thread that delivered this reply before
                                // reading registers 50 and 51.
                                ThreadUtils.sleep(1000);
                                byte[] buffer = modbusRtuMaster.readHoldingRegisters(slave, 50, 2);
                                command = 55;
                                int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                if (result <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (command == 55) {
                            try {
                                byte[] buffer = new byte[4];
                                buffer[0] = readBuffer[5];
                                buffer[1] = readBuffer[6];
                                buffer[2] = readBuffer[3];
                                buffer[3] = readBuffer[4];
                                // The new slope is scaled by 100 as in step 33 and sent as the
                                // data extra of COMMAND_WRITE_DEVICE_CAL.
                                BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(buffer).multiply(BigDecimal.valueOf(100)).setScale(4, RoundingMode.HALF_UP);
                                float slope = bigDecimal.floatValue();
                                Intent phIntent = new Intent();
                                phIntent.setAction("android.intent.action.main.BaseReceiver");
                                phIntent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                                phIntent.putExtra("data", slope);
                                EventBus.getDefault().post(new WiredCommonMessageEvent(phIntent.getAction(), phIntent));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else {
                            if (command == 56) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.main.BaseReceiver");
                                    intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                                    intent.putExtra("data", (float) 0);
                                    EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            } else if (command == 61) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.main.BaseReceiver");
                                    intent.putExtra("command", BaseUtil.COMMAND_READ_DEVICE_SETTING_RESET_CALLBACK);
                                    EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            } else {
                                if (command == 71) {
                                    try {
                                        byte[] buffer = new byte[4];
                                        buffer[0] = readBuffer[5];
                                        buffer[1] = readBuffer[6];
                                        buffer[2] = readBuffer[3];
                                        buffer[3] = readBuffer[4];
                                        DeviceDataBean deviceDataBean = BaseUtils.usbDeviceDataMap.get(selectMac);
                                        // The point value is rounded half up to the bean's decimal
                                        // count, so a count of 2 turns 6.8649 into 6.86; this step
                                        // needs a bean for selectMac.
                                        BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(buffer).setScale(deviceDataBean.getDecimalCount(), RoundingMode.HALF_UP);
                                        float pHData = bigDecimal.floatValue();
                                        Intent phIntent = new Intent();
                                        phIntent.setAction("android.intent.action.main.BaseReceiver");
                                        phIntent.putExtra("command", BaseUtil.COMMAND_READ_DEVICE_CAL_DEFAULT_CALLBACK);
                                        phIntent.putExtra("data", pHData);
                                        EventBus.getDefault().post(new WiredCommonMessageEvent(phIntent.getAction(), phIntent));
                                    } catch (Exception e) {
                                        throw new RuntimeException(e);
                                    }
                                } else if (command == 72) {
                                    // Steps 72, 73 and 74 only report that the write was answered,
                                    // and none of them resets command.
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.main.BaseReceiver");
                                    intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL_CANCEL_CALLBACK);
                                    EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                                } else if (command == 73) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.main.BaseReceiver");
                                    intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                                    EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                                } else if (command == 74) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.main.BaseReceiver");
                                    intent.putExtra("command", BaseUtil.COMMAND_CAL_SAVE_CALLBACK);
                                    EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                                } else if (command == 75) {
                                    try {
                                        // COND calibration after the phDatas write: this writes 0
                                        // to register 40, then step 78 posts
                                        // COMMAND_WRITE_DEVICE_CAL with no data.
                                        byte[] buffer = modbusRtuMaster.writeSingleRegister(slave, 40, 0);
                                        command = 78;
                                        int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                        if (result <= 0) {
                                            command = 0;
                                        }
                                    } catch (Exception e) {
                                        throw new RuntimeException(e);
                                    }
                                } else if (command == 76) {
                                    try {
                                        // COND operate 2: after 55 reaches register 78, the slope
                                        // pair at 52 is read. Step 77 then scales it as step 33
                                        // does, keeps it in settingInfoMap and posts it.
                                        byte[] buffer = modbusRtuMaster.readHoldingRegisters(slave, 52, 2);
                                        command = 77;
                                        int result = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buffer, buffer.length, 2000);
                                        if (result <= 0) {
                                            command = 0;
                                        }
                                    } catch (Exception e) {
                                        throw new RuntimeException(e);
                                    }
                                } else if (command == 77) {
                                    byte[] buffer = new byte[4];
                                    buffer[0] = readBuffer[5];
                                    buffer[1] = readBuffer[6];
                                    buffer[2] = readBuffer[3];
                                    buffer[3] = readBuffer[4];
                                    BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(buffer).multiply(BigDecimal.valueOf(100)).setScale(4, RoundingMode.HALF_UP);
                                    float slope = bigDecimal.floatValue();
                                    settingInfoMap.put("slope", slope);
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.main.BaseReceiver");
                                    intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                                    intent.putExtra("data", slope);
                                    EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                                } else if (command == 78) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.main.BaseReceiver");
                                    intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                                    EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // If registering the callback throws, the chain is set back to idle.
            System.out.println(e.getMessage());
            command = 0;
        }
    }

    /**
     * Clears flag only while readThread is alive; ReadThread then leaves its loop at the next
     * check.
     */
    public void stopReadThread() {
        //中断读取数据的线程
        if (readThread != null) {
            if (readThread.isAlive()) {
                flag = false;
            }
        }
    }

    /**
     * 打印读取到的数据
     */
    private void updateReadData(UsbDevice usbDevice, int serialNumber, byte[] data, int length) {
        System.out.println("updateReadData--" + usbDevice + "--" + data);
    }

    /**
     * 申请权限
     */
    private void requestPermission(UsbDevice device) {
        // Asks the library to request USB permission for the device; a failure is only printed.
        try {
            WCHUARTManager.getInstance().requestPermission(this, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取数据线程，循环查询串口数，直到 flag 置为 false
     */
    @Deprecated
    public class ReadThread extends Thread {
        /**
         * Setting the shared flag in the constructor re-arms the loop for this thread, which runs
         * at the highest Java thread priority.
         */
        public ReadThread() {
            flag = true;
            setPriority(MAX_PRIORITY);
        }

        /**
         * Loops while flag is true, calling getSerialCount whenever usbDevice is set and doing
         * nothing with the result.
         */
        public void run() {
            System.out.println("---------------开始读取数据");
            while (flag) {
                if (usbDevice == null) {
                    continue;
                } else {
                    try {
                        WCHUARTManager.getInstance().getSerialCount(usbDevice);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            System.out.println("读取数据线程结束");
        }
    }
}
