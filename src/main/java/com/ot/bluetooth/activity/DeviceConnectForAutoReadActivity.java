/*
 * Runs a Modbus RTU exchange with one instrument over BLE, looked up by the MAC passed in the
 * intent. connect() opens the link, notifyData() subscribes to the reply characteristic, and
 * writeData() sends each encoded request from its own thread after a 500 ms pause. The fields
 * dataType, dataIndex and tempAddrArray record which request is outstanding.
 * onCharacteristicChanged decodes each reply by those fields, then either sends the next request
 * of its sequence or posts the result as a CommonMessageEvent. Sequences start from the refresh
 * button, from a repeating Timer in auto-read mode, or from request events that other screens post
 * to onMessageEvent.
 */
package com.ot.bluetooth.activity;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.base.ByteArrayUtils;
import com.gw.util.android.base.MathUtils;
import com.gw.util.android.base.ThreadUtils;
import com.ot.R;
import com.ot.activity.connected.DeviceCalActivity;
import com.ot.activity.connected.DeviceCalManualActivity;
import com.ot.activity.connected.DeviceSettingActivity;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.common.utils.modbus.IEEE754Utils;
import com.ot.common.utils.modbus.ModbusError;
import com.ot.common.utils.modbus.ModbusRtuMaster;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceConnectForAutoReadActivity extends BaseActivity {

    private static final String TAG = "TAG_DEVICE_CONNECT";

    /**
     * Register start addresses for the dataType 1 sequence, read in order with two registers each.
     * The reply at index 0 is the main value, index 1 the temperature, index 2 the value shown
     * under the unit, and index 3 the temperature mode.
     */
    private static final int[] mainDataAddrArray = {0x0000, 0x0002, 0x0004, 0x0017};
    /**
     * Used instead of mainDataAddrArray when the device type is 6. It differs only at index 2, so
     * the displayed value comes from 0x0086 and not from 0x0004.
     */
    private static final int[] mainDataAddrOfType6Array = {0x0000, 0x0002, 0x0086, 0x0017};
    /**
     * Addresses for the dataType 2 settings sequence. Each reply index maps to its own
     * COMMAND_READ_DEVICE_SETTING_* event. Indexes 0, 2 and 4 read two registers and the others
     * read one. For device types 6 and above, index 2 is read from 0x0034 instead of 0x0032.
     */
    private static final int[] settingReadAddrArray = {0x0014, 0x0016, 0x0032, 0x0017, 0x0018,0x004C};
    /**
     * Targets of the dataType 3 write sequence. Index 0 (0x0018) receives the two-register manual
     * temperature float, and only when that sequence starts with the manual mode. Indexes 1 to 3
     * receive single-register values from settingWriteDataArray at the same index.
     */
    private static final int[] settingWriteAddrArray = {0x0018, 0x0017, 0x004C, 0x004E};
    /**
     * Read only by the dataType 3 steps, and the write branch in onMessageEvent replaces it with a
     * four-element array before that dataType is set.
     */
    private static int[] settingWriteDataArray = {1, 20}; // 里面的值其实每次都会重新设置
    /**
     * Calibration point n (1 to 5) writes its two-register value at element n-1; for example,
     * point 3 goes to 0x0022.
     */
    private static int[] calWritePhArray = {0x001E, 0x0020, 0x0022, 0x0024, 0x0026}; // 校准ph 校准值点
    /**
     * Paired element for element with calWritePhArray. It is written only after the device has
     * answered the write to the matching point's calWritePhArray address.
     */
    private static int[] calWriteVoArray = {0x0028, 0x002A, 0x002C, 0x002E, 0x0030}; // 校准ph 电极电位

    private DeviceModel device;
    private TextView mainDataTextView, temperatureTextView, voltageTextView, valueTitleTextView;
    private ImageButton backImageButton, refreshImageButton;
    private Button settingButton, calButton, settingReadWayButton;
    private Handler delayHandler = new Handler();
    private BleDevice selectedBleDevice;
    private ModbusRtuMaster modbusRtuMaster = new ModbusRtuMaster();
    /**
     * Values of 10 and above mark single requests, or chains in which each reply handler sets the
     * next value before it writes. 0 means nothing is awaited. A reply arriving with the wrong
     * value is decoded as if it answered that request.
     */
    private int dataType = 0;//  1读取主测数据;2读取配置;3写入配置
    /**
     * Position in tempAddrArray of the request now outstanding. It is moved forward only after a
     * reply has been handled, so at most one step of a sequence is in flight.
     */
    private int dataIndex = 0;
    /**
     * Reset to an empty array when a sequence ends. length-1 is then -1, so the end-of-sequence
     * test in the reply handler holds for any dataIndex.
     */
    private int[] tempAddrArray = new int[]{};
    /**
     * slave stays 0 and is passed as the first argument of every request in this class.
     */
    private int slave = 0;
    /**
     * Chooses what cmdTimeoutTask does. With 1 (connecting or a refresh read), a timeout ends the
     * screen through connectFail. With 2 (the first read after connecting), it only shows a
     * read-timeout toast. With 3 (toggling auto read), it only closes the dialog. A value of 3
     * also suppresses the read-success toast.
     */
    private int operate = 0;
    private BLeCommandReceiver commandReceiver;

    private DeviceDao deviceDao;


    /**
     * Calibration point chosen by the last COMMAND_WRITE_DEVICE_CAL_PH. The dataType 21 step reads
     * it to pick the calWriteVoArray address for the second write.
     */
    private int tempCalIndex = 0;
    /**
     * Holds the second value pair from the calibration event. It is kept until the reply to the
     * first write arrives, then written as two registers.
     */
    private int[] tempCalVoArray = null;
    private int calOperate = 1; // 1设置测定值，2仪器校准
    /**
     * Makes only the first completed main read of a type 6 device take its own branch. That branch
     * always toasts success, even during auto reading, and returns early.
     */
    private boolean firstRead = true;

    /**
     * Despite the name, this Timer drives the periodic auto reads. cancelTimer stops it but leaves
     * the reference set.
     */
    private Timer timeoutTimer = null;
    /**
     * First tick after 2 s, then every 4 s; the Timer's thread posts each tick to the main thread.
     * Every tick restarts the main-data sequence at index 0 and replaces whatever dataType was in
     * progress. A cancelled Timer cannot be rescheduled, so a new one is created each time. Calls
     * must alternate with cancelTimer, or the earlier Timer keeps running without a reference.
     */
    private void startTimer() {
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                System.out.println("sendReadCommand ...");
                // The read starts on the main thread, where replies are decoded, so the state
                // fields are not changed while a reply is being handled.
                delayHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendReadCommand();
                    }
                });
            }
        }, 2000, 4 * 1000);
    }

    /**
     * Calling this more than once, or before any Timer exists, does nothing harmful. A read the
     * Timer has already posted to delayHandler still runs once unless those callbacks are removed.
     */
    private void cancelTimer() {
        if (timeoutTimer != null) {
            try {
                timeoutTimer.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.bt_activity_device_connect);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
        // 系统蓝色状态栏
        getWindow().setStatusBarColor(getColor(R.color.colorMain));


        // 根据蓝牙设备物理地址初始化界面并连接设备
        String mac = getIntent().getStringExtra("mac");
        // Without a MAC no device can be looked up. The return stops the rest of setup on an
        // activity that is already finishing.
        if(mac == null){
            finish();
            return;
        }

        deviceDao = new DeviceDao(this);
        device = deviceDao.findByMac(mac);
        // Every later step uses device.getMac(), for the connection and for the extras passed to
        // other screens. A record without a MAC therefore closes the screen just as a missing
        // record does.
        if(device == null || device.getMac() == null){
            finish();
            return;
        }

        backImageButton = findViewById(R.id.ib_back);
        refreshImageButton = findViewById(R.id.ib_scan);
        settingButton = findViewById(R.id.bt_setting);
        calButton = findViewById(R.id.bt_cal);
        settingReadWayButton = findViewById(R.id.bt_set_read_way);
        mainDataTextView = findViewById(R.id.tv_main_data);
        temperatureTextView = findViewById(R.id.tv_temperature);
        voltageTextView = findViewById(R.id.tv_voltage);
        valueTitleTextView = findViewById(R.id.tv_value_title);
        backImageButton.setOnClickListener(this); // 返回
        refreshImageButton.setOnClickListener(this);  // 主动读取
        settingButton.setOnClickListener(this); // 设置界面
        calButton.setOnClickListener(this);  // 仪器校准
        settingReadWayButton.setOnClickListener(this); // 自动读取
        // The button's selected state is the auto-read flag, and onClick reads it to decide what
        // other buttons may do. The screen starts unselected, in manual mode, with no Timer
        // running.
        settingReadWayButton.setSelected(false);
        settingReadWayButton.setVisibility(View.VISIBLE); // 底部按钮
        String dataNameKey = TypeUtils.getType(device.getType()).getDataNameKey();
        int valueTitleRes = R.string.text_voltage;
        // Only these two keys change the title. Any other key of the device type keeps the voltage
        // title set just above.
        if(dataNameKey.equals("text_current")){
            valueTitleRes = R.string.text_current;
        }else if(dataNameKey.equals("text_conduction_1r")){
            valueTitleRes = R.string.text_conduction_1r;
        }
        valueTitleTextView.setText(getString(valueTitleRes));
        // 连接成功时会开始读取
        connect();
    }



    /**
     * Sets the state before writing, so the reply is decoded as step 0 of the main sequence. Only
     * the first of the four requests is sent here; onCharacteristicChanged sends each of the
     * others after the previous reply. A sequence already in progress is dropped. If encoding
     * fails, nothing is sent and the waiting dialog stays until cmdTimeoutTask fires.
     */
    void sendReadCommand(){
        // 读取主测数据
        dataType = 1;
        dataIndex = 0;

        if(device.getType() == 6) {
            tempAddrArray = mainDataAddrOfType6Array;
        } else {
            tempAddrArray = mainDataAddrArray;
        }

        try {
            // Two registers hold one 32-bit float, which the reply handler rebuilds from bytes 3
            // to 6.
            byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, tempAddrArray[dataIndex], 2);
            writeData(cmd);
        } catch (ModbusError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View clickView) {
        // Taps that ClickUtils reports as too close together are ignored, so a double tap cannot
        // start two sequences.
        if(ClickUtils.isFastClick() == true){
            return ;
        }

        // Toggling sets operate to 3, so its timeout only closes the dialog and does not treat the
        // wait as a failure.
        if(clickView == settingReadWayButton)
        {
            showWaitingDialog(getString(R.string.text_operating));
            operate = 3;

            // Selected means auto reading is on, so this branch switches back to manual and stops
            // the Timer.
            if(settingReadWayButton.isSelected()){ // 当前为自动读取
                settingReadWayButton.setSelected(false);
                settingReadWayButton.setText(R.string.text_read_auto);
                delayHandler.postDelayed(cmdTimeoutTask, 4000);
                cancelTimer();
            } else {
                settingReadWayButton.setSelected(true);
                settingReadWayButton.setText(R.string.text_read_manual);
                // The 2 s delay matches the Timer's first tick, so the dialog closes around when
                // the first automatic read starts.
                delayHandler.postDelayed(cmdTimeoutTask, 2000);
                startTimer();
            }
        }
        else if(settingReadWayButton.isSelected()){
            // While auto reading is on, every other button, back included, is refused with this
            // toast. The user must switch to manual first.
            Toast.makeText(this,getString(R.string.text_read_auto_desc), Toast.LENGTH_SHORT).show();
            return ;
        }
        else if(clickView == backImageButton)
        {
            // Back only finishes the activity. onDestroy then stops the Timer and the pending
            // posts and drops the BLE link.
            finish();
        }
        else if(clickView == refreshImageButton)
        {
            showWaitingDialog(getString(R.string.tip_read_config));
            // With operate 1, a refresh that gets no complete answer within 15 s ends the screen
            // through connectFail, not just the dialog.
            operate = 1;
            delayHandler.postDelayed(cmdTimeoutTask, 15000); // 15s超时时间
            showWaitingDialog(getString(R.string.text_info_reading));
            // Clears the three readings to "---", so values from the previous read do not stay on
            // screen while the new one is pending.
            initReadView(); // 数据显示界面初始化
            sendReadCommand();
        }
        else if(clickView == settingButton)
        {
            // The settings screen receives only the MAC.
            Intent intent = new Intent(this, DeviceSettingActivity.class);
            intent.putExtra("mac", device.getMac());
            startActivity(intent);
        }
        else if(clickView == calButton)
        {
            // Only device type 1 opens DeviceCalActivity; every other type opens the manual
            // calibration screen.
            if(device.getType() == 1) {
                Intent intent = new Intent(this, DeviceCalActivity.class);
                intent.putExtra("mac", device.getMac());
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, DeviceCalManualActivity.class);
                intent.putExtra("mac", device.getMac());
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Auto read and the pending timeout and read posts stop with the screen.
        cancelTimer();
        // Removing every callback with a null token also drops pending cmdTimeoutTask posts and
        // reads already posted by the Timer. Without this, they could run against a destroyed
        // activity.
        delayHandler.removeCallbacksAndMessages(null);
        // Disconnects every device that BleManager holds, not only this screen's device.
        BleManager.getInstance().disconnectAllDevice();
    }

    /**
     * Each request command sets dataType first and then writes, so the reply is decoded for that
     * request. The result events this class posts use the same action and also arrive here. Only
     * their command value decides whether they match a branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent event) {
        String action = event.getCmd();
        Intent intent = event.getIntent();
        int command = 0;

        Log.i(TAG, "MainActivity onReceive action=" + action);
        if(action.equals("android.intent.action.main.BaseReceiver")){
            command = intent.getIntExtra("command", 0);
            Log.i(TAG, "MainActivity onReceive command="+command);
            // Starts the six-step settings sequence at 0x0014 with two registers. The remaining
            // steps are sent from the reply handler.
            if(command == BaseUtils.COMMAND_READ_DEVICE_SETTING) { // 读取配置信息
                try {
                    dataType = 2;
                    dataIndex = 0;
                    tempAddrArray = settingReadAddrArray;
                    byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, settingReadAddrArray[0], 2);
                    writeData(cmd);
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtils.COMMAND_READ_DEVICE_DATA) {
                // A single six-register read from 0x0000 returns three floats in one reply: the
                // main value, the temperature, and the value at 0x0004. For device types 6 and
                // above, requestDeviceType becomes 6 and the reply triggers an extra read of
                // 0x0086.
                try {
                    dataType = 11;
                    int deviceType = intent.getIntExtra("type", 0);
                    if (deviceType >= 6) {
                        requestDeviceType = 6;
                    } else {
                        requestDeviceType = 0;
                    }
                    // Six registers cover 0x0000 to 0x0005, which are the first three entries of
                    // mainDataAddrArray with two registers each.
                    byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, mainDataAddrArray[0], 6);
                    writeData(cmd);
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtils.COMMAND_READ_DEVICE_SETTING_RESET){
                try {
                    // Writes 0x37 to register 0x004F. The reply is answered with
                    // COMMAND_READ_DEVICE_SETTING_RESET_CALLBACK.
                    dataType = 61;

                    byte[] cmd = modbusRtuMaster.writeSingleRegister(slave, 0x004F, 0x37);
                    writeData(cmd);
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtils.COMMAND_WRITE_DEVICE_SETTING) { // 写入配置
                try {
                    // dataIndex starts at 0, so in manual temperature mode the float write goes to
                    // settingWriteAddrArray[0] (0x0018). The later steps are sent one per reply.
                    dataType = 3;
                    dataIndex = 0;
                    tempAddrArray = settingWriteAddrArray;
                    int tempModel = intent.getIntExtra("tempModel", 1);
                    int shutdownTime = intent.getIntExtra("shutdownTime", 0);
                    float manualTemp = intent.getFloatExtra("manualTemp", 25f); // "手动温度"
                    // Index 0 is never written from this array. Index 1 (tempModel) goes to
                    // 0x0017, the register the mode is read from, index 2 (shutdownTime) to
                    // 0x004C and index 3 (55) to 0x004E.
                    settingWriteDataArray = new int[]{0, tempModel, shutdownTime, 55};
                    System.out.println("---------tempMode----" + tempModel);
                    System.out.println("---------manualTemp----" + manualTemp);

                    // A tempModel of 1 skips the manual temperature float and starts at index 1.
                    // The mode is written first, then shutdownTime, then 55, one per reply.
                    if (tempModel == 1) {
                        dataIndex = 1;
                        byte[] cmd = modbusRtuMaster.writeSingleRegister(slave, tempAddrArray[dataIndex], settingWriteDataArray[dataIndex]);
                        writeData(cmd);
                    }
                    else { // 手动温度
                        // 写2个寄存器，高低字交换
                        byte[] temperatureBytes = IEEE754Utils.singleToBytes(manualTemp);
                        // The float's bytes 2 and 3 form the first register and bytes 0 and 1 the
                        // second. The reply handlers rebuild floats the same way, from data[5],
                        // data[6], data[3], data[4]. dataIndex is still 0 here, so the address is
                        // 0x0018.
                        byte[] cmd = modbusRtuMaster.writeHoldingRegisters(slave, tempAddrArray[dataIndex],2,
                                        new int[]{MathUtils.getInteger(temperatureBytes[2], temperatureBytes[3]),
                                        MathUtils.getInteger(temperatureBytes[0], temperatureBytes[1])});
                        writeData(cmd);
                    }
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtils.COMMAND_READ_DEVICE_CAL_DEFAULT) {
                try {
                    // This local hides the field tempCalIndex, so the read leaves the point chosen
                    // by the last calibration write as it was. An index outside 1 to 5 sends
                    // nothing, and no callback follows.
                    int tempCalIndex = intent.getIntExtra("index", 0);
                    if (tempCalIndex >= 1 && tempCalIndex <= 5) {
                        dataType = 71;
                        byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, calWritePhArray[tempCalIndex - 1], 2);
                        writeData(cmd);
                    }
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtils.COMMAND_WRITE_DEVICE_CAL_CANCEL) {
                try {
                    // Writes 55 to register 77 (0x004D). The reply is answered with
                    // COMMAND_WRITE_DEVICE_CAL_CANCEL_CALLBACK.
                    dataType = 72;
                    byte[] cmd = modbusRtuMaster.writeSingleRegister(slave, 77, 55);
                    writeData(cmd);
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtils.COMMAND_WRITE_DEVICE_CAL_PH) {
                // The 3 s wait runs off the main thread. tempCalIndex, calOperate, tempCalVoArray
                // and dataType are then set from that thread, and the reply handler reads them.
                new Thread() { // 开启1个新线程以便于不影响主线程的运行
                    @Override
                    public void run() {
                        super.run();
                        try { // 延迟3秒
                            ThreadUtils.sleep(3000);
                            tempCalIndex = intent.getIntExtra("index", 0);
                            int pageType = intent.getIntExtra("type", 0);
                            calOperate = intent.getIntExtra("operate", 1); // 1:设置数据，2:准备校准
                            // With calOperate 1, the point's first value pair goes to
                            // calWritePhArray[index-1]. dataType 21 chains to the calWriteVoArray
                            // write and then COMMAND_WRITE_DEVICE_CAL. dataType 75, for page type
                            // 6, chains to writing 0 to register 40 instead.
                            if (calOperate == 1) {
                                if (tempCalIndex > 0 && tempCalIndex <= 5) {
                                    dataType = 21;
                                    if (pageType == 6) {
                                        dataType = 75;
                                    }
                                    // 将数据写入设备(设置校准值)
                                    int[] tempCalPhArray = intent.getIntArrayExtra("phDatas");
                                    tempCalVoArray = intent.getIntArrayExtra("voDatas");
                                    byte[] cmd = modbusRtuMaster.writeHoldingRegisters(slave, calWritePhArray[tempCalIndex - 1], 2, tempCalPhArray);
                                    writeData(cmd);
                                }
                            } else if (calOperate == 2) {
                                // Page types 4 and 6 write 55 to register 78 (0x004E). Type 4's
                                // reply posts COMMAND_WRITE_DEVICE_CAL with data 0. Type 6 goes on
                                // to read 0x0034 and posts that value as a percentage.
                                if (pageType == 4) {
                                    dataType = 26;
                                    byte[] cmd = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                                    writeData(cmd);
                                } else if (pageType == 6) {
                                    dataType = 76;
                                    byte[] cmd = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                                    writeData(cmd);
                                } else {
                                    // Every other page type writes the point index to register 28.
                                    // The chain is then 55 to register 78, a read of 0x0032 as a
                                    // percentage, and a six-register read from 0x0028, before
                                    // COMMAND_WRITE_DEVICE_CAL is posted.
                                    dataType = 23;
                                    byte[] cmd = modbusRtuMaster.writeSingleRegister(slave, 28, tempCalIndex);
                                    writeData(cmd);
                                }
                            }
                        } catch (ModbusError e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (command == BaseUtils.COMMAND_CAL_TYPE2) {
                try {
                    // Writes the two values to registers 58 and 59 (0x003A). The local array hides
                    // the field, which this branch leaves as it was.
                    dataType = 73;
                    int[] tempCalVoArray = intent.getIntArrayExtra("voDatas");
                    byte[] cmd = modbusRtuMaster.writeHoldingRegisters(slave, 58, 2, tempCalVoArray);
                    writeData(cmd);
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            } else if (command == BaseUtils.COMMAND_CAL_SAVE) {
                try {
                    // Writes 55 to register 78, the same register and value used by the other
                    // calibration-confirm writes. The reply posts COMMAND_CAL_SAVE_CALLBACK.
                    dataType = 74;
                    byte[] cmd = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                    writeData(cmd);
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 连接指定蓝牙MAC
     */
    private void connect() {
        // BleManager reports the connection through these callbacks. The timeout posted at the
        // start is replaced by a read timeout once the link is up.
        BleManager.getInstance().connect(device.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
                System.out.println("---====>onStartConnect()");
                showWaitingDialog(getString(R.string.tip_connecting));
                // operate 1 makes this 10 s timeout end the screen if no success or failure
                // callback arrives first.
                operate = 1;
                delayHandler.postDelayed(cmdTimeoutTask, 10*1000); // 10s
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                System.out.println("---====>onConnectFail()");
                Toast.makeText(DeviceConnectForAutoReadActivity.this, R.string.tip_connect_fail, Toast.LENGTH_SHORT).show();
                connectFail();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                System.out.println("---====>onConnectSuccess()");
                selectedBleDevice = bleDevice;
                connectSuccess();
                Toast.makeText(DeviceConnectForAutoReadActivity.this, R.string.tip_connect_success, Toast.LENGTH_SHORT).show();
                notifyData(); // 连接成功后，做数据通知

                // Setting operate to 2 before reposting the timeout turns a late first read into a
                // toast instead of closing the screen.
                operate = 2;
                delayHandler.postDelayed(cmdTimeoutTask, 10*1000); // 10s
                // isShow comes from BaseActivity. When it is false, the first read is not sent,
                // and the pending 10 s timeout later shows the read-timeout toast.
                if(isShow == false) {
                    return;
                }

                showWaitingDialog(getString(R.string.tip_connect_success_reading));
                sendReadCommand();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                System.out.println("---====>onDisConnected()");
                selectedBleDevice = null;

                // The DeviceDataBean for this MAC in TaskService's shared map is marked with data
                // type 0, so other code reading the map sees the link as gone.
                DeviceDataBean deviceData = TaskService.deviceDataMap.get(device.getMac());
                if(deviceData != null){
                    deviceData.setDataType((byte) 0);
                }
                Toast.makeText(DeviceConnectForAutoReadActivity.this, R.string.tip_disconnect, Toast.LENGTH_SHORT).show();

                // Other screens learn of the disconnect through this COMMAND_BLUETOOTH_DISCONNECT
                // event before this screen finishes.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.main.BaseReceiver");
                intent.putExtra("command", BaseUtils.COMMAND_BLUETOOTH_DISCONNECT);
                EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

                // selectedBleDevice was cleared just above, so connectFail skips its own
                // disconnect and only removes the timeout and finishes.
                connectFail();
            }
        });
    }

    /**
     * 连接成功
     */
    private void connectSuccess(){
        // Removing the connect timeout here keeps its operate-1 action from closing the screen
        // after a successful connection.
        delayHandler.removeCallbacks(cmdTimeoutTask);
        // 隐藏进度对话框
        dismissWaitingDialog();
    }

    /**
     * 连接失败
     */
    private void connectFail(){
        // Every path through this method finishes the activity. The disconnect runs only when a
        // device is still stored and still connected.
        delayHandler.removeCallbacks(cmdTimeoutTask);
        // 断开连接
        if(selectedBleDevice != null){
            if(BleManager.getInstance().isConnected(selectedBleDevice)){
                BleManager.getInstance().disconnect(selectedBleDevice);
            }
            selectedBleDevice = null;
        }

        // 返回上级界面
        finish();
    }

    /**
     * 写入数据
     */
    public void writeData(byte[] datas){
        // Each call starts its own thread and nothing orders these threads, so two calls made
        // close together can reach the device in either order. The sequences avoid this by sending
        // the next request only after a reply.
        new Thread(){
            @Override
            public void run() {
                // The 500 ms pause comes before every write. After connecting, it also separates
                // the notify subscription from the first read request.
                ThreadUtils.sleep(500);
                BleManager.getInstance().write(selectedBleDevice,
                        BaseUtils.bleServiceUuidString,
                        BaseUtils.bleWriteUuidString,
                        datas,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                System.out.println("---====>onWriteSuccess()--"+dataType+"===="+ByteArrayUtils.bytes2HexString(justWrite));
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                // A failed write is only logged. The sequence then waits for a
                                // reply that never comes, until the next read, a timeout or a new
                                // request resets the state.
                                System.out.println("---====>onWriteFailure()--"+exception.getDescription());
                            }
                        });
            }
        }.start();

    }


    /**
     * Keeps the "data" and "temp" floats from the dataType 11 reply until the dataType 12 reply
     * supplies the third value. The casts unbox the stored Float values.
     */
    private Map<String, Object> tempMap = new Hashtable<>();
    /**
     * Set for each COMMAND_READ_DEVICE_DATA request. It is back to 0 after the extra 0x0086 read
     * has been answered.
     */
    private int requestDeviceType  = 0;
    int calIndex = 1;
    /**
     * 对指定蓝牙的特征订阅事件通知
     */
    public void notifyData(){
        // Every notification from the reply characteristic arrives in onCharacteristicChanged.
        // That method is the only place replies are decoded and where each sequence moves on.
        BleManager.getInstance().notify(
                selectedBleDevice,
                BaseUtils.bleServiceUuidString,
                BaseUtils.bleNotifyUuidString,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        System.out.println("---====>onNotifySuccess");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        System.out.println("---====>onNotifyFailure");
                    }

                    // In a Modbus RTU read reply, byte 3 starts the register data. Two registers
                    // give bytes 3 to 6, and each float is rebuilt with the second register's
                    // bytes first. The branches that return skip the shared tail that sends the
                    // next step or resets the state, so dataType keeps its value until another
                    // request sets it.
                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        System.out.println("---====>onCharacteristicChanged--t--" + dataType + "--" + ByteArrayUtils.bytes2HexString(data));
                        // Every main-read step decodes bytes 3 to 6, so a shorter reply (e.g. a
                        // 5-byte exception reply) is dropped and the read's timeout acts.
                        if(dataType == 1 && data.length < 7){
                            return;
                        }
                        // Each main step is rounded half up; for example, a main value of 7.456 is
                        // shown as 7.46 at scale 2, and a temperature of 24.95 is shown as 25.0 at
                        // scale 1.
                        if(dataType == 1){
                            BigDecimal value = IEEE754Utils.bytesToSingle(new byte[]{
                                    data[5], data[6], data[3], data[4]
                            });
                            BigDecimal value2;
                            if(dataIndex == 0){
                                value2 = value.setScale(2, RoundingMode.HALF_UP);
                                mainDataTextView.setText(value2+"");
                            }
                            else if(dataIndex == 1){
                                value2 = value.setScale(1, RoundingMode.HALF_UP);
                                temperatureTextView.setText(TemperatureUtils.getTempStr(value2.floatValue()));

                            }
                            else if(dataIndex == 2){
                                value2 = value.setScale(1, RoundingMode.HALF_UP);
                                voltageTextView.setText(value2+TypeUtils.getType(device.getType()).getDataUnit());
                            }
                            else if(dataIndex == 3){ // 更新温度模式
                                // Any nonzero register value counts as mode 1. The database is
                                // written only when the stored mode differs, so repeated auto
                                // reads do not rewrite an unchanged record.
                                int tempMode = MathUtils.getInteger(data[3], data[4]);
                                tempMode = (tempMode == 0 ? 0 : 1);
                                if(device.getTempMode() != tempMode){
                                    device.setTempMode(tempMode);
                                    deviceDao.update(device);
                                }

                                // The first type 6 read returns here and skips the reset in the
                                // shared tail. Later reads fall through to the tail, which ends
                                // the sequence, because index 3 is the last entry.
                                if(device.getType() == 6 && firstRead == true){
                                    firstRead = false;
                                    dismissWaitingDialog();
                                    delayHandler.removeCallbacks(cmdTimeoutTask);
                                    Toast.makeText(DeviceConnectForAutoReadActivity.this, R.string.tip_read_success, Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    dismissWaitingDialog();
                                    delayHandler.removeCallbacks(cmdTimeoutTask);

                                    // No success toast during auto reads, and none while operate
                                    // is still 3 from toggling the mode, so each Timer tick does
                                    // not pop a toast.
                                    if (!settingReadWayButton.isSelected() && operate != 3) {
                                        Toast.makeText(DeviceConnectForAutoReadActivity.this, R.string.tip_read_success, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                        else if (dataType == 2) {
                            // command stays 0 for an index outside 0 to 5, and then no event is
                            // posted.
                            int command = 0, value = 0;
                            if (dataIndex == 0) {
                                command = BaseUtils.COMMAND_READ_DEVICE_SETTING_20;
                                // The second register's integer times 256 plus the first's; if
                                // MathUtils.getInteger gives 2 for bytes 5 and 6 and 1 for bytes 3
                                // and 4, value is 2*256+1 = 513.
                                value = MathUtils.getInteger(data[5], data[6])*256 + MathUtils.getInteger(data[3], data[4]) ;
                            }
                            else if (dataIndex == 1) {
                                command = BaseUtils.COMMAND_READ_DEVICE_SETTING_22;
                                value = MathUtils.getInteger(data[3], data[4]);
                            }
                            else if (dataIndex == 2) {
                                // Indexes 2 and 4 carry floats, so they post their own event with
                                // a float rounded to four places. The common post below excludes
                                // them, so no second event with an int value follows.
                                BigDecimal appendResistence = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]}).setScale(4, BigDecimal.ROUND_HALF_UP);
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING_50);
                                intent.putExtra("data", appendResistence.floatValue());
                                EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                                command = BaseUtils.COMMAND_READ_DEVICE_SETTING_50;
                            }
                            else if (dataIndex == 3) {
                                command = BaseUtils.COMMAND_READ_DEVICE_SETTING_23;
                                value = MathUtils.getInteger(data[3], data[4]);
                            }
                            else if (dataIndex == 4) {
                                BigDecimal temperatureER = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]}).setScale(4, BigDecimal.ROUND_HALF_UP);
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING_24);
                                intent.putExtra("data", temperatureER.floatValue());
                                EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                                command = BaseUtils.COMMAND_READ_DEVICE_SETTING_24;
                            }
                            else if (dataIndex == 5) {
                                command = BaseUtils.COMMAND_READ_DEVICE_SETTING_76;
                                value = MathUtils.getInteger(data[3], data[4]);
                            }
                            if(command > 0 && dataIndex != 2 && dataIndex != 4) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", command);
                                intent.putExtra("data", value);
                                EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            }
                        }
                        else if (dataType == 3) {
                            // Only the reply to the last write (index 3) is posted. Returning here
                            // also keeps the sequence from stepping past the end of the array.
                            if (dataIndex == 3) {
                                int value = MathUtils.getInteger(data[3], data[4]);
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_SETTING_78);
                                intent.putExtra("data", value);
                                EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                                return;
                            }
                        }
                        else if (dataType == 11) {
                            // No length check here. The six-register reply holds three floats at
                            // bytes 3 to 6, 7 to 10 and 11 to 14, and each is rounded half up to
                            // two places.
                            float data1 = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]}).setScale(2, RoundingMode.HALF_UP).floatValue();
                            float data2 = IEEE754Utils.bytesToSingle(new byte[]{data[9], data[10], data[7], data[8]}).setScale(2, RoundingMode.HALF_UP).floatValue();
                            float data3 = IEEE754Utils.bytesToSingle(new byte[]{data[13], data[14], data[11], data[12]}).setScale(2, RoundingMode.HALF_UP).floatValue();
                            tempMap.clear();
                            System.out.println("requestDeviceType---"+requestDeviceType);
                            // For type 6 devices the third value comes from 0x0086, so the first
                            // two wait in tempMap while a two-register read of 0x0086 is sent.
                            // data3 from this reply is not used.
                            if(requestDeviceType == 6) {
                                // 再读取地址0x0086的数据
                                dataType = 12;
                                tempMap.put("data", data1);
                                tempMap.put("temp", data2);
                                try {
                                    System.out.println("requestDeviceType--- start read");
                                    byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, 0x0086, 2);
                                    writeData(cmd);
                                    return;
                                } catch (ModbusError e) {
                                    // In this branch a ModbusError is rethrown unchecked rather
                                    // than only logged.
                                    throw new RuntimeException(e);
                                }
                            } else {
                                System.out.println("requestDeviceType--- end--"+dataType);
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_DATA_CALLBACK);
                                intent.putExtra("data", data1);
                                intent.putExtra("temp", data2);
                                intent.putExtra("vo", data3);
                                EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            }
                        }
                        else if (dataType == 12) {
                            // Combines the two stored values with this reply's float into one
                            // COMMAND_READ_DEVICE_DATA_CALLBACK, the same event shape as devices
                            // below type 6 get.
                            float data4 = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]}).setScale(2, RoundingMode.HALF_UP).floatValue();
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_DATA_CALLBACK);
                            intent.putExtra("data", (float)tempMap.get("data"));
                            intent.putExtra("temp", (float)tempMap.get("temp"));
                            intent.putExtra("vo", data4);
                            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            tempMap.clear();
                            requestDeviceType = 0;
                            return;
                        }
                        else if (dataType == 22) {
                            // Reply to the calWriteVoArray write that ends the calOperate 1 chain.
                            // Resetting dataType to 0 makes any stray reply afterwards only reset
                            // the state.
                            dataType = 0;
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            return;
                        }
                        else if (dataType == 25) {
                            System.out.println("----------- 25");
                            float pValue = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]}).setScale(4, RoundingMode.HALF_UP).floatValue();
                            // Truncates to a percentage with two decimals: 0.5 becomes 0.5000
                            // after scaling, then 5000 after times 10000 and the int cast, and
                            // 5000/100 = 50.0.
                            pValue = (int) (pValue * 10000) / 100f;
                            // Kept in a field because this reply is replaced by the next one. The
                            // six-register read that follows covers 0x0028 to 0x002D.
                            scopeTemp = pValue;
                            try {
                                dataType = 250;
                                byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, 0x0028, 6);
                                writeData(cmd);
                            } catch (ModbusError e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        else if (dataType == 250) {
                            System.out.println("----------- 250");
                            dataType = 0;
                            // The three floats are posted unrounded, together with the percentage
                            // kept in scopeTemp.
                            BigDecimal pValue = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]});
                            // 电极电位
                            BigDecimal voValue = IEEE754Utils.bytesToSingle(new byte[]{data[9], data[10], data[7], data[8]});
                            BigDecimal tValue = IEEE754Utils.bytesToSingle(new byte[]{data[13], data[14], data[11], data[12]});

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                            intent.putExtra("data", scopeTemp);
                            intent.putExtra("d1", pValue.floatValue());
                            intent.putExtra("d2", voValue.floatValue());
                            intent.putExtra("d3", tValue.floatValue());
                            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            return;
                        }

                        else if (dataType == 26) {
                            // Reply to the page type 4 write of 55 to register 78. The callback
                            // always carries 0.
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                            intent.putExtra("data", 0.0f);
                            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            return;
                        }
                        else if (dataType == 61) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING_RESET_CALLBACK);
                            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            return;
                        }
                        else if (dataType == 71) {
                            // The scale comes from the decimal count of the DeviceDataBean that
                            // TaskService holds for this MAC.
                            DeviceDataBean deviceData = TaskService.deviceDataMap.get(device.getMac());
                            float value = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]}).setScale(deviceData.getDecimalCount(), RoundingMode.HALF_UP).floatValue();
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_CAL_DEFAULT_CALLBACK);
                            intent.putExtra("data", value);
                            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            return;
                        }
                        else if (dataType == 72) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL_CANCEL_CALLBACK);
                            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            return;
                        }
                        else if (dataType == 73) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            return;
                        }
                        else if (dataType == 74){
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_CAL_SAVE_CALLBACK);
                            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            return;
                        }
                        else if (dataType == 75){
                            // 再写数据  起始地址 ：0x0028 数据：0x0000
                            try {
                                // The callback thread waits 100 ms, and writeData adds its own 500
                                // ms, before 0 is written to register 40, which is 0x0028, the
                                // first calWriteVoArray address.
                                ThreadUtils.sleep(100);
                                dataType = 78;
                                byte[] cmd = modbusRtuMaster.writeSingleRegister(slave, 40, 0);
                                writeData(cmd);
                            } catch (ModbusError e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        else if (dataType == 76){
                            // After the page type 6 confirm write, the value at 0x0034 is read two
                            // registers wide and posted as a percentage.
                            try {
                                dataType = 77;
                                byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, 0x0034, 2);
                                writeData(cmd);
                            } catch (ModbusError e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        else if (dataType == 77){
                            // Same truncation as the dataType 25 branch: a float of 0.5 is posted
                            // as 50.0.
                            float pValue = (int) (IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]}).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue() * 10000)/100f;//百分比
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                            intent.putExtra("data", pValue);
                            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            return;
                        }
                        else if (dataType == 78){
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                            return;
                        }
                        else if (dataType == 1073) {
                            dismissWaitingDialog();
                            delayHandler.removeCallbacks(cmdTimeoutTask);
                            Toast.makeText(DeviceConnectForAutoReadActivity.this, R.string.tip_read_success, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Reached by the dataType 1, 2 and 3 steps and by dataTypes 11, 21, 23 and
                        // 24, which do not return earlier. Any dataType of 10 or more, or the last
                        // index, ends here. For example, the four-address main read stops after
                        // the reply at index 3.
                        if(dataType >= 10 || (dataIndex >= tempAddrArray.length-1)){
                            // The first value pair has been accepted, so the second pair goes to
                            // the calWriteVoArray entry of the same point. Its reply is handled as
                            // dataType 22.
                            if(dataType == 21){
                                try {
                                    dataType = 22;
                                    System.out.println("------------->vo---"+(tempCalIndex-1)+"=="+tempCalVoArray[0]+","+tempCalVoArray[1]);
                                    byte[] cmd = modbusRtuMaster.writeHoldingRegisters(slave, calWriteVoArray[tempCalIndex-1], 2, tempCalVoArray);
                                    writeData(cmd);
                                } catch (ModbusError e) {
                                    e.printStackTrace();
                                }
                            } else if (dataType == 23) {
                                try {
                                    // 先延时0.1s
                                    ThreadUtils.sleep(100);
                                    // Sleeps 100 ms on the callback thread before writing 55 to
                                    // register 78. writeData's own 500 ms pause comes on top.
                                    dataType = 24;
                                    byte[] cmd = modbusRtuMaster.writeSingleRegister(slave, 78, 55);

                                    System.out.println("---====>onCharacteristicChanged--写入--"+dataType+"--"+ByteArrayUtils.bytes2HexString(cmd));
                                    writeData(cmd);
                                } catch (ModbusError e) {
                                    e.printStackTrace();
                                }
                            }

                            else if (dataType == 24) {
                                try {
                                    // Reads the two registers at 0x0032. The reply branch turns
                                    // them into a percentage and starts the final six-register
                                    // read.
                                    dataType = 25;
                                    byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, 0x0032, 2);
                                    writeData(cmd);
                                } catch (ModbusError e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                // 操作完成
                                dataType = 0;
                                // Also clears the state after dataType 11, after a final step, and
                                // after a stray reply with dataType 0, so the next reply is
                                // decoded fresh.
                                dataIndex = 0;
                                tempAddrArray = new int[]{};
                            }
                            return;
                        }

                        // Stepping happens only after a reply to the previous index, so each
                        // sequence has one request in flight.
                        dataIndex++;
                        try {
                            // Each main step reads two registers, because every main value is a
                            // float, the temperature mode included.
                            if(dataType == 1) {
                                byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, tempAddrArray[dataIndex], 2);
                                writeData(cmd);
                            }
                            else if (dataType == 2) {
                                // For type 6 and above, index 2 reads 0x0034 instead of
                                // tempAddrArray[2]. Indexes 2 and 4 read two registers for their
                                // floats, and the other indexes read one register.
                                if(dataIndex == 2) {
                                    if(device.getType() >= 6)
                                    {
                                        byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, 0x0034, 2);
                                        writeData(cmd);
                                    } else {
                                        byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, tempAddrArray[dataIndex], 2);
                                        writeData(cmd);
                                    }
                                }
                                else if(dataIndex == 4) {
                                    byte[] cmd = modbusRtuMaster.readHoldingRegisters(slave, tempAddrArray[dataIndex], 2);
                                    writeData(cmd);
                                }
                                else
                                {
                                    byte[] cmd = modbusRtuMaster.readHoldingRegister(slave, tempAddrArray[dataIndex]);
                                    writeData(cmd);
                                }
                            }
                            else if (dataType == 3) {
                                // Index 0 is written only when the sequence starts, so steps after
                                // a reply cover indexes 1 to 3.
                                if(dataIndex == 1 || dataIndex == 2 || dataIndex == 3){
                                    byte[] cmd = modbusRtuMaster.writeSingleRegister(slave, settingWriteAddrArray[dataIndex], settingWriteDataArray[dataIndex]);
                                    writeData(cmd);
                                }
                            }
                        } catch (ModbusError e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 初始化读取界面
     */
    private void initReadView(){
        // Only the three readings are cleared; the title and button states keep their values.
        mainDataTextView.setText("---");
        temperatureTextView.setText("---");
        voltageTextView.setText("---");
    }

    /**
     * Keeps the percentage from the dataType 25 reply until the dataType 250 reply posts it. It
     * stays -1 until the first such reply.
     */
    private float scopeTemp = -1;

    /**
     * 操作等待超时后执行的任务
     */
    private final Runnable cmdTimeoutTask = new Runnable() {
        // The same Runnable is posted every time, so removeCallbacks cancels all pending posts of
        // it at once. operate is read only when a post fires, so the latest value decides the
        // action. Every run closes the dialog and resets operate to 0.
        @Override
        public void run() {
            if(operate == 1){
                dismissWaitingDialog();
                connectFail();
            } else if(operate == 2){
                dismissWaitingDialog();
                Toast.makeText(DeviceConnectForAutoReadActivity.this, R.string.tip_read_timeout, Toast.LENGTH_SHORT).show();
            }
            // Runs in every case, so the dialog also closes when operate is 0 or 3.
            dismissWaitingDialog();
            operate = 0;
        }
    };

    /**
     * 蓝牙指令广播接收器
     */
    private static class BLeCommandReceiver extends BroadcastReceiver {

        /**
         * Only logs the received command. As a static nested class it holds no reference to the
         * activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final int tempCommand = intent.getIntExtra("command", 0);
            System.out.println("BLeCommandReceiver command=="+tempCommand);
        }
    }

}
