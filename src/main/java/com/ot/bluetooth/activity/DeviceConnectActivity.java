/*
 * Connects over Bluetooth LE to the stored device whose MAC arrives in the launching intent, then
 * talks Modbus RTU to it. ModbusRtuMaster builds each request frame, writeData sends it on the
 * write characteristic, and every reply comes back through the one notify callback set up in
 * notifyData. Replies are matched to requests only through the fields dataType and dataIndex, so
 * each sender sets them first; the notify handler then decodes the reply by those fields, posts
 * the result on EventBus as a CommonMessageEvent, and often sends the next request, so
 * multi-register reads and calibration steps run as reply-driven chains. Other screens start these
 * chains by posting commands that onMessageEvent receives. One delayed task, cmdTimeoutTask,
 * guards connecting and the main read, and operate decides whether a timeout closes the screen or
 * only shows a toast.
 */
package com.ot.bluetooth.activity;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.ot.activity.connected.DeviceCalActivity;
import com.ot.activity.connected.DeviceCalManualActivity;
import com.ot.activity.connected.DeviceSettingActivity;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.utils.BaseUtil;
import com.ot.common.utils.TempUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.common.utils.modbus.IEEE754Utils;
import com.ot.common.utils.modbus.ModbusError;
import com.ot.common.utils.modbus.ModbusRtuMaster;
import com.ot.ilet.rs.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.math.BigDecimal;

public class DeviceConnectActivity extends BaseActivity{
    private static final String TAG = "TAG_DEVICE_CONNECT";

    private ImageButton backImageButton;
    private ImageButton refreshImageButton;
    private Button settingButton;
    private Button calButton;
    private TextView mainDataTextView;
    private TextView temperatureTextView;
    private TextView voltageTextView;
    private TextView valueTitleTextView;
    private TextView titleView;

    /**
     * Built while the activity is constructed on the main thread, so cmdTimeoutTask runs on that
     * thread's looper. The same runnable is posted for both the connect and read timeouts.
     */
    private Handler delayHandler = new Handler();
    /**
     * Only builds request byte arrays; nothing is sent until writeData is handed the frame.
     */
    private ModbusRtuMaster modbusRtuMaster = new ModbusRtuMaster();

    /**
     * Main-read register addresses, walked in order. Index 0 fills the main value, 1 the
     * temperature, 2 the voltage line with the type's unit, and 3 the temperature mode. Each is
     * requested as two registers.
     */
    private static final int[] mainDataAddrArray = new int[]{0, 2, 4, 23};
    /**
     * Settings-read addresses. Indices 0, 2 and 4 are read as two registers and 1, 3 and 5 as one,
     * so requiredLength and the stepping code must agree with this order.
     */
    private static final int[] settingReadAddrArray = new int[]{20, 22, 50, 23, 24, 76};

    /**
     * Settings-write addresses. Index 0 takes the manual temperature as a two-register float.
     * Indices 1 to 3 are single-register writes that take values from settingWriteDataArray at the
     * same index.
     */
    private static final int[] settingWriteAddrArray = new int[]{24, 23, 76, 78};
    /**
     * Replaced with a four-entry array each time a settings write starts, before the write chain
     * indexes it at 1 to 3.
     */
    private static int[] settingWriteDataArray = new int[]{1, 20};

    private DeviceModel device;
    private DeviceDao deviceDao;

    /**
     * Selects how the next notification is decoded. Beyond the listed values, 11, 21 to 26, 61, 71
     * to 78 and 1073 name calibration, reset and single-shot steps, and values of 10 and above
     * never use dataIndex stepping.
     */
    private int dataType = 0;//0-none,1-read,2-read set,3-write set
    /**
     * Position in tempAddrArray of the register whose reply is awaited.
     */
    private int dataIndex = 0;
    /**
     * Starts empty and is emptied again when a chain ends, so the stepping test dataIndex < length
     * - 1 is false (0 < -1) until a read or write chain installs an array.
     */
    private int[] tempAddrArray = new int[0];
    /**
     * Modbus slave address put in every frame; it is not reassigned in this class.
     */
    private int slave = 0;

    /**
     * Set on a successful connect and cleared on disconnect or failure; writeData and notifyData
     * pass it to BleManager as the target.
     */
    private BleDevice selectedBleDevice;

    /**
     * Tells cmdTimeoutTask what a timeout means. With 1 it closes the screen through connectFail,
     * with 2 it only shows the read-timeout toast, and the task resets it to 0 when it runs.
     */
    private int operate = 0;//1-connect,2-read

    /**
     * Registered in onCreate only after a stored device is found, which is why onDestroy checks it
     * for null.
     */
    private BLeCommandReceiver commandReceiver;
    /**
     * Calibration point n, from 1 to 5, writes or reads its two-register value at index n - 1, so
     * point 3 uses address 34.
     */
    private static int[] calWritePhArray = new int[]{30, 32, 34, 36, 38};
    /**
     * Paired with calWritePhArray by index; the type 21 step writes the saved vo pair here after
     * the ph pair is acknowledged.
     */
    private static int[] calWriteVoArray = new int[]{40, 42, 44, 46, 48};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.bt_activity_device_connect);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //设置状态栏颜色
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        Intent intent = getIntent();
        String macStr = intent.getStringExtra("mac");
        // A missing "mac" extra, or no stored device with a MAC, finishes the screen before views,
        // the connection or the receiver are set up.
        if (macStr == null) {//没有查询到该设备就结束
            finish();
            return;
        }else{
            // Kept as a field because the notify handler writes back temperature mode and K
            // changes through it.
            deviceDao = new DeviceDao(this);
            device = deviceDao.findByMac(macStr);
            if(device == null || device.getMac() == null){
                finish();
                return;
            }
        }

        titleView = findViewById(R.id.tv_title);

        backImageButton = findViewById(R.id.ib_back);
        refreshImageButton = findViewById(R.id.ib_scan);
        settingButton = findViewById(R.id.bt_setting);
        calButton = findViewById(R.id.bt_cal);
        mainDataTextView = findViewById(R.id.tv_main_data);
        temperatureTextView = findViewById(R.id.tv_temperature);
        voltageTextView = findViewById(R.id.tv_voltage);
        valueTitleTextView = findViewById(R.id.tv_value_title);

        backImageButton.setOnClickListener(this);
        refreshImageButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        calButton.setOnClickListener(this);

        // Only the two listed keys get their own title; any other data name key falls back to the
        // voltage title.
        String typeKey = TypeUtils.getType(device.getType()).getDataNameKey();
        int typeTitleInt;
        if(typeKey.equals("text_current")){
            typeTitleInt = R.string.text_current;
        }else if(typeKey.equals("text_conduction_1r")){
            typeTitleInt = R.string.text_conduction_1r;
        }else{
            typeTitleInt = R.string.text_voltage;
        }
        valueTitleTextView.setText(getString(typeTitleInt));

        // Starts the connection; its outcome arrives later through the BleGattCallback in connect,
        // which opens notifications and sends the first read.
        connect();

        // The receiver listens for this action but only logs the command it carries.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("android.intent.action.ble.commandReceiver");
        commandReceiver = new BLeCommandReceiver();
        //注册接收器对象
        registerReceiver(commandReceiver, mFilter);
    }

    /**
     * Starts the main-read chain from index 0 at the first address of mainDataAddrArray. Each
     * reply advances to the next address in the notify handler, and the reply for index 3 ends it.
     * On a ModbusError nothing is sent, so only a pending timeout ends the wait.
     */
    void sendReadCommand(){
        dataType = 1;
        dataIndex = 0;
        tempAddrArray = mainDataAddrArray;
        try{
            byte[] bytes = modbusRtuMaster.readHoldingRegisters(slave, tempAddrArray[0], 2);
            writeData(bytes);
        }catch (ModbusError modbusError) {
            modbusError.printStackTrace();
        }
    }

    /**
     * Taps within the ClickUtils fast-click window are dropped before any branch runs.
     */
    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        if(v == backImageButton){
            finish();
        }else if(v == refreshImageButton){
            //发送读取数据指令
            showWaitingDialog(getString(R.string.tip_read_config));
            // Because operate is 1 here, a 15 s timeout that fires before the read chain removes
            // it goes through connectFail and closes the screen, not the read-timeout path.
            operate = 1;
            delayHandler.postDelayed(cmdTimeoutTask, 15000);

            showWaitingDialog(getString(R.string.text_info_reading));
            initReadView();
            sendReadCommand();
        }else if(v == settingButton){
            Intent intent = new Intent(DeviceConnectActivity.this, DeviceSettingActivity.class);
            intent.putExtra("mac", device.getMac());
            startActivity(intent);
        }else if(v == calButton){
            // Type 1 devices open the DeviceCalActivity calibration screen and every other type
            // opens the manual screen. Both receive the MAC, which the settings screen also gets.
            if(device.getType() == 1) {
                Intent intent = new Intent(DeviceConnectActivity.this, DeviceCalActivity.class);
                intent.putExtra("mac", device.getMac());
                startActivity(intent);
            }else {
                Intent intent = new Intent(DeviceConnectActivity.this, DeviceCalManualActivity.class);
                intent.putExtra("mac", device.getMac());
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending timeout does not act on the closed screen.
        delayHandler.removeCallbacks(cmdTimeoutTask);
        // Drops every connection BleManager holds, not only this device's.
        BleManager.getInstance().disconnectAllDevice();
        // the receiver is only registered once a device was found
        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
        }
    }

    /**
     * Runs on the main thread. Each branch sets dataType, and for chains dataIndex and
     * tempAddrArray, before sending, so the notify handler decodes the reply by the right rule.
     * Only the action "android.intent.action.main.BaseReceiver" is handled, and event.getCmd()
     * must not be null because equals is called on it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent event) {
        Intent intent = event.getIntent();

        String action = event.getCmd();
        Log.i(TAG, "MainActivity onReceive action=" + action);
        if(action.equals("android.intent.action.main.BaseReceiver")){
            int command = intent.getIntExtra("command", 0);

            Log.i(TAG, "MainActivity onReceive command=" + command);
            // One request reads six registers from address 0, giving three two-register floats, so
            // the type 11 reply needs 15 bytes (3 header bytes plus 12 data bytes).
            if(command == BaseUtil.COMMAND_READ_DEVICE_DATA) {//读取校准数据
                try {
                    dataType = 11;
                    byte[] readBytes = modbusRtuMaster.readHoldingRegisters(slave, mainDataAddrArray[0], 6);
                    writeData(readBytes);
                } catch (ModbusError modbusError) {
                    modbusError.printStackTrace();
                }
            }else if(command == BaseUtil.COMMAND_READ_DEVICE_SETTING_RESET) {
                try {
                    // Writes 55 to register 79; the reply only triggers
                    // COMMAND_READ_DEVICE_SETTING_RESET_CALLBACK.
                    dataType = 61;
                    byte[] readBytes = modbusRtuMaster.writeSingleRegister(slave, 79, 55);
                    writeData(readBytes);
                } catch (ModbusError modbusError) {
                    modbusError.printStackTrace();
                }
            }else if (command == BaseUtil.COMMAND_READ_DEVICE_SETTING) {//获取设置数据
                try {
                    // Starts the settings-read chain at index 0, address 20, as two registers. The
                    // notify handler posts each field and requests the next address until index 5.
                    dataType = 2;
                    dataIndex = 0;
                    tempAddrArray = settingReadAddrArray;
                    byte[] readBytes = modbusRtuMaster.readHoldingRegisters(slave, tempAddrArray[0], 2);
                    writeData(readBytes);
                } catch (ModbusError modbusError) {
                    modbusError.printStackTrace();
                }
            }else if (command == BaseUtil.COMMAND_WRITE_DEVICE_SETTING) {//设置数据
                try {
                    // Missing extras default to tempModel 1, shutdownTime 0 and a manual
                    // temperature of 25.
                    dataType = 3;
                    dataIndex = 0;
                    int[] writeAddrs = settingWriteAddrArray;
                    tempAddrArray = writeAddrs;
                    int tempModel = intent.getIntExtra("tempModel", 1);
                    int shutdownTime = intent.getIntExtra("shutdownTime", 0);
                    float manualTemp = intent.getFloatExtra("manualTemp", 25f);
                    // Index 0 of this array is never sent. Address 24 takes the manual temperature
                    // as a float, while indices 1 to 3 put tempModel at 23 (the register the mode
                    // is read from), shutdownTime at 76 and 55 at 78.
                    settingWriteDataArray = new int[]{0, tempModel, shutdownTime, 55};

                    System.out.println("---------tempMode----" + tempModel);
                    System.out.println("---------manualTemp----" + manualTemp);
                    //发送写入设置指令
                    if (tempModel == 1) {
                        // With tempModel 1 the float write is skipped. Starting at index 1 sends
                        // tempModel to 23, and the replies then step to index 2 (shutdownTime to
                        // 76) and index 3 (55 to 78).
                        dataIndex = 1;
                        writeData(modbusRtuMaster.writeSingleRegister(slave, writeAddrs[dataIndex], settingWriteDataArray[dataIndex]));
                    }else{
                        // Otherwise dataIndex stays 0 and the float goes to address 24 first. The
                        // registers are sent as temp[2..3] then temp[0..1], mirroring the
                        // decoders, which rebuild a float from the second register followed by the
                        // first. The reply then steps on to index 1.
                        byte[] temp = IEEE754Utils.singleToBytes(manualTemp);
                        writeData(modbusRtuMaster.writeHoldingRegisters(slave, writeAddrs[dataIndex], 2, new int[]{MathUtils.getInteger(temp[2], temp[3]), MathUtils.getInteger(temp[0], temp[1])}));
                    }
                } catch (ModbusError modbusError) {
                    modbusError.printStackTrace();
                }
            } else if(command == BaseUtil.COMMAND_READ_DEVICE_CAL_DEFAULT){//读取ph数据
                try {
                    // An index outside 1 to 5 returns without sending and leaves dataType
                    // unchanged. Otherwise index 2, for example, reads two registers at address
                    // 32.
                    int calIndex = intent.getIntExtra("index", 0);
                    if(calIndex < 1 || calIndex > 5){
                        return;
                    }
                    dataType = 71;
                    writeData(modbusRtuMaster.readHoldingRegisters(slave, calWritePhArray[calIndex - 1], 2));
                } catch (ModbusError modbusError) {
                    modbusError.printStackTrace();
                }
            }else if(command == BaseUtil.COMMAND_WRITE_DEVICE_CAL_CANCEL){//写入完毕
                try {
                    // Writes 55 to register 77; the reply only posts
                    // COMMAND_WRITE_DEVICE_CAL_CANCEL_CALLBACK.
                    dataType = 72;
                    writeData(modbusRtuMaster.writeSingleRegister(slave, 77, 55));
                } catch (ModbusError modbusError) {
                    modbusError.printStackTrace();
                }
            } else if (command == BaseUtil.COMMAND_WRITE_DEVICE_CAL_PH) {// 选择校准设置
                // The calibration setup runs on its own thread so that the 3 s sleep before the
                // write does not hold up the caller of onMessageEvent.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();

                        try {
                            ThreadUtils.sleep(3000);
                            int index = intent.getIntExtra("index", 0);
                            int type = intent.getIntExtra("type", 0);
                            // calOperate and tempCalIndex are fields because the notify handler
                            // later reads tempCalIndex in the type 21 and 23 steps.
                            calOperate = intent.getIntExtra("operate", 1);
                            tempCalIndex = index;
                            // Start: writes the ph pair for the given point, then waits. Type 21
                            // sends the vo pair next (type 22), whose reply posts
                            // COMMAND_WRITE_DEVICE_CAL. For device type 6, the type 75 step
                            // instead writes 0 to register 40 (type 78), whose reply posts the
                            // same command. An index outside 1 to 5 sends nothing.
                            if (calOperate == 1) {
                                if (index > 0 && index <= 5) {
                                    dataType = 21;
                                    switch (type) {
                                        case 6:
                                            dataType = 75;
                                            break;
                                    }

                                    int[] phDatas = intent.getIntArrayExtra("phDatas");
                                    // Saved for the type 21 step, which writes it to
                                    // calWriteVoArray at the same point index.
                                    tempCalVoArray = intent.getIntArrayExtra("voDatas");
                                    writeData(modbusRtuMaster.writeHoldingRegisters(slave, calWritePhArray[index - 1], 2, phDatas));
                                }
                            } else if (calOperate == 2) {// 退出上次校准
                                switch (type) {
                                    case 4:
                                        dataType = 26;
                                        byte[] bytes = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                                        writeData(bytes);
                                        break;
                                    case 6:
                                        dataType = 76;
                                        bytes = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                                        writeData(bytes);
                                        break;
                                    default:
                                        dataType = 23;
                                        writeData(modbusRtuMaster.writeSingleRegister(slave, 28, tempCalIndex));
                                        break;
                                }
                            }
                        } catch (ModbusError modbusError) {
                            modbusError.printStackTrace();
                        }
                    }
                }.start();
            } else if(command == BaseUtil.COMMAND_CAL_TYPE2){//写入vo数据
                try {
                    // Writes the two vo registers at address 58; the type 73 reply only posts
                    // COMMAND_WRITE_DEVICE_CAL.
                    dataType = 73;
                    int[] voDatas = intent.getIntArrayExtra("voDatas");
                    writeData(modbusRtuMaster.writeHoldingRegisters(slave, 58, 2, voDatas));
                } catch (ModbusError modbusError) {
                    modbusError.printStackTrace();
                }
            } else if(command == BaseUtil.COMMAND_CAL_SAVE){//完成校准
                try {
                    // Writes 55 to register 78; the type 74 reply posts COMMAND_CAL_SAVE_CALLBACK.
                    dataType = 74;
                    writeData(modbusRtuMaster.writeSingleRegister(slave,  78, 55));
                } catch (ModbusError modbusError) {
                    modbusError.printStackTrace();
                }
            }
        }
    }

    //连接
    private void connect(){
        // Connects by MAC and drives the whole session from the callbacks below. Failure or
        // disconnect always ends in connectFail, which finishes the screen.
        BleManager.getInstance().connect(device.getMac(), new BleGattCallback() {
            // If neither success nor failure arrives within 10 s, the timeout (operate 1) closes
            // the screen through connectFail.
            @Override
            public void onStartConnect() {//开始连接
                System.out.println("---====>onStartConnect()");

                showWaitingDialog(getString(R.string.tip_connecting));
                operate = 1;
                delayHandler.postDelayed(cmdTimeoutTask, 10000);
            }

            // Shows a toast and then closes the screen through connectFail.
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {//连接失败
                System.out.println("---====>onConnectFail()");
                Toast.makeText(DeviceConnectActivity.this, R.string.tip_connect_fail, Toast.LENGTH_SHORT).show();

                connectFail();
            }

            // connectSuccess cancels the connect timeout before a new 10 s read timeout is posted
            // under operate 2. Notifications are requested before the first read so its reply has
            // a listener. If isShow is false, the read is skipped, the timeout stays posted, and
            // later it dismisses the dialog and shows the read-timeout toast.
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {//连接成功
                System.out.println("---====>onConnectSuccess()");
                selectedBleDevice = bleDevice;
                connectSuccess();

                Toast.makeText(DeviceConnectActivity.this, R.string.tip_connect_success, Toast.LENGTH_SHORT).show();
                notifyData();

                operate = 2;
                delayHandler.postDelayed(cmdTimeoutTask, 10000);

                if(!isShow){
                    return;
                }

                //发送读取数据指令
                showWaitingDialog(getString(R.string.tip_connect_success_reading));
                sendReadCommand();
            }

            // Marks the shared TaskService entry for this MAC with data type 0 and posts
            // COMMAND_BLUETOOTH_DISCONNECT so other screens learn of it. selectedBleDevice is
            // already null, so connectFail skips its disconnect step and only finishes.
            @Override
            public void onDisConnected(boolean isActiveDisconnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {//断开连接
                System.out.println("---====>onDisConnected()");
                selectedBleDevice = null;
                DeviceDataBean deviceData = TaskService.deviceDataMap.get(device.getMac());
                if (deviceData != null) {
                    deviceData.setDataType((byte) 0);
                }

                Toast.makeText(DeviceConnectActivity.this, R.string.tip_disconnect, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.setAction("android.intent.action.main.BaseReceiver");
                intent.putExtra("command", BaseUtil.COMMAND_BLUETOOTH_DISCONNECT);
                EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                connectFail();
            }
        });
    }

    /**
     * removeCallbacks drops every pending post of cmdTimeoutTask, so no earlier timeout can fire
     * afterward.
     */
    private void connectSuccess(){
        delayHandler.removeCallbacks(cmdTimeoutTask);
        dismissWaitingDialog();
    }

    /**
     * Shared end path for connect failure, disconnect and the operate 1 timeout. It cancels the
     * timeout, disconnects a still-connected device, and finishes the screen.
     */
    private void connectFail(){
        delayHandler.removeCallbacks(cmdTimeoutTask);

        if(selectedBleDevice != null){
            if(BleManager.getInstance().isConnected(selectedBleDevice)){
                BleManager.getInstance().disconnect(selectedBleDevice);
            }
            selectedBleDevice = null;
        }
        finish();
    }

    /**
     * Each call starts its own thread that waits 500 ms before handing the frame to BleManager.
     * The write result is only logged. On failure dataType stays as set and no reply arrives to
     * move a chain forward, so only a pending timeout reacts.
     */
    public void writeData(byte[] datas){
        new Thread(){
            @Override
            public void run() {
                ThreadUtils.sleep(500);
                BleManager.getInstance().write(
                        selectedBleDevice,
                        BaseUtil.bleServiceUuidString,
                        BaseUtil.bleWriteUuidString,
                        datas,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                System.out.println("---====>onWriteSuccess()--"+dataType+"===="+ByteArrayUtils.bytes2HexString(justWrite));
                            }

                            @Override
                            public void onWriteFailure(final BleException exception) {
                                System.out.println("---====>onWriteFailure()--"+exception.getDescription());
                            }
                        });
            }
        }.start();
    }

    /**
     * Subscribes to the notify characteristic, the only path by which replies arrive.
     * onCharacteristicChanged reads dataType and dataIndex to decide how to decode each packet and
     * what to send next.
     */
    public void notifyData(){
        BleManager.getInstance().notify(
                selectedBleDevice,
                BaseUtil.bleServiceUuidString,
                BaseUtil.bleNotifyUuidString,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        System.out.println("---====>onNotifySuccess");
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                        System.out.println("---====>onNotifyFailure");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // A packet shorter than the current handler reads is dropped without
                        // changing any state, so the chain waits for another notification.
                        if(data == null || data.length < requiredLength(dataType, dataIndex)){
                            return;
                        }
                        System.out.println("---====>onCharacteristicChanged--t--"+dataType+"--"+ByteArrayUtils.bytes2HexString(data));
                        if(dataType == 1){
                            // Bytes 0 to 2 are the Modbus header (slave, function, byte count).
                            // The float is rebuilt from the second register (bytes 5 and 6)
                            // followed by the first (bytes 3 and 4).
                            BigDecimal b = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]});

                            if(dataIndex == 0){
                                // Rounded half-up to two places, so 3.14159 shows as 3.14.
                                // Temperature and voltage below keep one place.
                                BigDecimal mainData = b.setScale(2, BigDecimal.ROUND_HALF_UP);

                                mainDataTextView.setText(mainData + "");
                            }else if(dataIndex == 1){
                                BigDecimal mainData = b.setScale(1, BigDecimal.ROUND_HALF_UP);

                                temperatureTextView.setText(TempUtils.getTempStr(mainData.floatValue()));
                            }else if(dataIndex == 2){
                                BigDecimal mainData = b.setScale(1, BigDecimal.ROUND_HALF_UP);

                                voltageTextView.setText(mainData + TypeUtils.getType(device.getType()).getDataUnit());
                            }else if(dataIndex == 3){
                                // Any non-zero value in bytes 3 and 4 counts as mode 1. The
                                // database is written only when the stored mode differs.
                                int tempMode = 0;
                                if(MathUtils.getInteger(data[3], data[4]) != 0){
                                    tempMode = 1;
                                }
                                if(device.getTempMode() != tempMode){
                                    device.setTempMode(tempMode);
                                    deviceDao.update(device);
                                }
                                // Type 6 devices read one more register, 73, under type 1073
                                // before the read counts as finished. The return skips the
                                // stepping below, and the dialog and timeout are left to the 1073
                                // handler.
                                if(device.getType() == 6){
                                    dataType = 1073;
                                    try {
                                        byte[] readBytes = modbusRtuMaster.readHoldingRegister(slave, 73);
                                        writeData(readBytes);
                                    } catch (ModbusError modbusError) {
                                        modbusError.printStackTrace();
                                    }
                                    return;
                                }

                                // Ends the main read for other types. The code below then finds no
                                // next index and falls into the chain-end reset.
                                dismissWaitingDialog();
                                delayHandler.removeCallbacks(cmdTimeoutTask);

                                Toast.makeText(DeviceConnectActivity.this, R.string.tip_read_success, Toast.LENGTH_SHORT).show();
                            }
                        }else if(dataType == 2){
                            // cmd stays 0 for indices 2 and 4, which post their float results
                            // directly with their own commands.
                            int cmd = 0;
                            int value = 0;
                            if(dataIndex == 0){
                                cmd = BaseUtil.COMMAND_READ_DEVICE_SETTING_20;
                                // Combines the two registers as second * 256 + first. If the first
                                // gives 5 and the second 3, the value is 3 * 256 + 5 = 773.
                                value = MathUtils.getInteger(data[5], data[6]) * 256 + MathUtils.getInteger(data[3], data[4]);
                            }else if(dataIndex == 1){
                                cmd = BaseUtil.COMMAND_READ_DEVICE_SETTING_22;

                                value = MathUtils.getInteger(data[3], data[4]);
                            }else if(dataIndex == 2){
                                // Kept to four decimal places, as is the index 4 value.
                                float coValue = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]}).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();

                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtil.COMMAND_READ_DEVICE_SETTING_50);
                                intent.putExtra("data", coValue);
                                EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));
                            }else if(dataIndex == 3){
                                cmd = BaseUtil.COMMAND_READ_DEVICE_SETTING_23;
                                value = MathUtils.getInteger(data[3], data[4]);
                            }else if(dataIndex == 4){
                                float coConfig = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]}).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();

                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtil.COMMAND_READ_DEVICE_SETTING_24);
                                intent.putExtra("data", coConfig);
                                EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));
                            }else if(dataIndex == 5){
                                cmd = BaseUtil.COMMAND_READ_DEVICE_SETTING_76;
                                value = MathUtils.getInteger(data[3], data[4]);
                            }

                            // Only indices 0, 1, 3 and 5 set cmd, so only they post an integer
                            // result here.
                            if(cmd > 0 && dataIndex != 2 && dataIndex != 4){
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", cmd);
                                intent.putExtra("data", value);
                                EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));
                            }
                        }else if(dataType == 3){//写入设置
                            // Only the last write's reply is posted. Earlier replies fall through
                            // to the stepping code, which sends the next write. The return skips
                            // the chain-end reset, so dataType and dataIndex stay at 3 until
                            // another command sets them.
                            if(dataIndex == 3){
                                int tempMode = MathUtils.getInteger(data[3], data[4]);

                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_SETTING_78);
                                intent.putExtra("data", tempMode);
                                EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                                return;
                            }
                        }else if(dataType == 11){
                            // The three floats occupy bytes 3 to 6, 7 to 10 and 11 to 14, each
                            // word-swapped like the single reads. After posting, type 11 reaches
                            // the chain-end reset below.
                            BigDecimal b = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]});
                            BigDecimal mainData = b.setScale(2, BigDecimal.ROUND_HALF_UP);

                            b = IEEE754Utils.bytesToSingle(new byte[]{data[9], data[10], data[7], data[8]});
                            BigDecimal temperature = b.setScale(2, BigDecimal.ROUND_HALF_UP);

                            b = IEEE754Utils.bytesToSingle(new byte[]{data[13], data[14], data[11], data[12]});
                            BigDecimal vo = b.setScale(2, BigDecimal.ROUND_HALF_UP);

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtil.COMMAND_READ_DEVICE_DATA_CALLBACK);
                            intent.putExtra("data", mainData.floatValue());
                            intent.putExtra("temp", temperature.floatValue());
                            intent.putExtra("vo", vo.floatValue());
                            EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));
                        }else if(dataType == 22){
                            // Reset before posting, so a stray later notification takes the
                            // default path.
                            dataType = 0;

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                            EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                            return;
                        }else if(dataType == 25){
                            // K is rounded to four places, multiplied by 10000, truncated to an
                            // int and divided by 100, which scales it by 100. For example, 1.25
                            // becomes 1.2500, then 12500, then 125.0.
                            dataType = 0;
                            BigDecimal b = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]});//校准k
                            b = b.setScale(4, BigDecimal.ROUND_HALF_UP);
                            float k = b.floatValue();
                            int exactK = (int) (k * 10000.0f);
                            k = exactK / 100.0f;

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                            intent.putExtra("data", k);
                            EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                            return;
                        }else if(dataType == 26){
                            // Posts 0.0 as the K result. dataType is left at 26.
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                            intent.putExtra("data", 0.0f);
                            EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                            return;
                        }else if(dataType == 61){
                            // Only posts the reset callback; the reply payload is not read.
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtil.COMMAND_READ_DEVICE_SETTING_RESET_CALLBACK);
                            EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                            return;
                        }else if(dataType == 71){
                            // The TaskService map must hold an entry for this MAC, because its
                            // decimal count sets the rounding scale and it is used without a null
                            // check.
                            DeviceDataBean deviceData = TaskService.deviceDataMap.get(device.getMac());

                            BigDecimal b = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]});
                            b = b.setScale(deviceData.getDecimalCount(), BigDecimal.ROUND_HALF_UP);
                            float phReadValue = b.floatValue();

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtil.COMMAND_READ_DEVICE_CAL_DEFAULT_CALLBACK);
                            intent.putExtra("data", phReadValue);
                            EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                            return;
                        }else if(dataType == 72){
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL_CANCEL_CALLBACK);
                            EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                            return;
                        }else if(dataType == 73){
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                            EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                            return;
                        }else if(dataType == 74){
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtil.COMMAND_CAL_SAVE_CALLBACK);
                            EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                            return;
                        }else if(dataType == 75){
                            // Waits 100 ms on the callback thread, then writes 0 to register 40 as
                            // type 78, whose reply posts COMMAND_WRITE_DEVICE_CAL.
                            try {
                                ThreadUtils.sleep(100);

                                dataType = 78;
                                byte[] bytes = modbusRtuMaster.writeSingleRegister(slave, 40, 0);
                                writeData(bytes);
                            } catch (ModbusError modbusError) {
                                modbusError.printStackTrace();
                            }
                            return;
                        }else if(dataType == 76){
                            // Second step of the type 6 exit: reads K as two registers from
                            // address 52.
                            try {
                                dataType = 77;
                                writeData(modbusRtuMaster.readHoldingRegisters(slave, 52, 2));
                            } catch (ModbusError modbusError) {
                                modbusError.printStackTrace();
                            }
                            return;
                        }else if(dataType == 77){
                            // Same K scaling as type 25 (times 100 after rounding to four places),
                            // but dataType is not reset here.
                            BigDecimal b = IEEE754Utils.bytesToSingle(new byte[]{data[5], data[6], data[3], data[4]});//校准k
                            b = b.setScale(4, BigDecimal.ROUND_HALF_UP);
                            float k = b.floatValue();
                            int exactK = (int) (k * 10000.0f);
                            k = exactK / 100.0f;

                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                            intent.putExtra("data", k);
                            EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                            return;
                        }else if(dataType == 78){
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtil.COMMAND_WRITE_DEVICE_CAL);
                            EventBus.getDefault().post(new CommonMessageEvent(intent.getAction(), intent));

                            return;
                        }else if(dataType == 1073){
                            // Finishes the type 6 main read that was held open at index 3, then
                            // compares K from bytes 3 and 4 with the stored value. A change is
                            // saved and shown in a result dialog.
                            dismissWaitingDialog();
                            delayHandler.removeCallbacks(cmdTimeoutTask);

                            Toast.makeText(DeviceConnectActivity.this, R.string.tip_read_success, Toast.LENGTH_SHORT).show();

                            int newK = MathUtils.getInteger(data[3], data[4]);
                            if(device.getK() != newK){
                                device.setK(newK);
                                deviceDao.update(device);

                                showResultDialog(getString(R.string.text_k_change));
                            }
                            return;
                        }

                        // Types 1, 2 and 3 step through tempAddrArray one address per reply. Each
                        // reply advances dataIndex and sends the request for the next address, and
                        // the walk stops after the last index. Types 10 and above never advance
                        // here and instead run the fixed calibration chains below.
                        if(dataType < 10 && dataIndex < tempAddrArray.length - 1){
                            dataIndex++;

                            try{
                                // Main read: every address is requested as two registers, matching
                                // the seven-byte minimum for type 1.
                                if(dataType == 1){//读取数据
                                    writeData(modbusRtuMaster.readHoldingRegisters(slave, tempAddrArray[dataIndex], 2));
                                }else if(dataType == 2){//读取设置
                                    // Both device-type branches send the same two-register read
                                    // for index 2.
                                    if(dataIndex == 2){
                                        if(device.getType() == 6){
                                            writeData(modbusRtuMaster.readHoldingRegisters(slave, tempAddrArray[dataIndex], 2));
                                        }else {
                                            writeData(modbusRtuMaster.readHoldingRegisters(slave, tempAddrArray[dataIndex], 2));
                                        }
                                    }else if(dataIndex == 4){
                                        writeData(modbusRtuMaster.readHoldingRegisters(slave, tempAddrArray[dataIndex], 2));
                                    }else{
                                        writeData(modbusRtuMaster.readHoldingRegister(slave, tempAddrArray[dataIndex]));
                                    }
                                }else if(dataType == 3){//写入设置
                                    // Index 0 is never reached here, because dataIndex has already
                                    // been incremented. For tempModel 1 the chain began at index
                                    // 1, so this sends index 2 and then 3.
                                    if(dataIndex == 1 || dataIndex == 2 || dataIndex == 3){
                                        writeData(modbusRtuMaster.writeSingleRegister(slave, settingWriteAddrArray[dataIndex], settingWriteDataArray[dataIndex]));
                                    }
                                }
                            } catch (ModbusError modbusError) {
                                modbusError.printStackTrace();
                            }
                        }else{//执行多段校准命令
                            // Second step of a calibration start: writes the saved vo pair to the
                            // vo address of the point in tempCalIndex.
                            if(dataType == 21){
                                try {
                                    dataType = 22;
                                    System.out.println("------------->vo---"+(tempCalIndex-1)+"=="+tempCalVoArray[0]+","+tempCalVoArray[1]);
                                    writeData(modbusRtuMaster.writeHoldingRegisters(slave, calWriteVoArray[tempCalIndex - 1], 2, tempCalVoArray));
                                } catch (ModbusError modbusError) {
                                    modbusError.printStackTrace();
                                }
                            }else if(dataType == 23){
                                try {
                                    // The 100 ms wait runs on the notify callback thread before 55
                                    // is written to 78. dataType is set to 24 first, so the log
                                    // line shows the new step.
                                    ThreadUtils.sleep(100);

                                    dataType = 24;

                                    byte[] bytes = modbusRtuMaster.writeSingleRegister(slave, 78, 55);
                                    System.out.println("---====>onCharacteristicChanged--写入--"+dataType+"--"+ByteArrayUtils.bytes2HexString(bytes));
                                    writeData(bytes);
                                } catch (ModbusError modbusError) {
                                    modbusError.printStackTrace();
                                }
                            }else if(dataType == 24){
                                try {
                                    // Last request of the default exit chain; the type 25 handler
                                    // decodes and posts K from this read.
                                    dataType = 25;
                                    writeData(modbusRtuMaster.readHoldingRegisters(slave, 50, 2));
                                } catch (ModbusError modbusError) {
                                    modbusError.printStackTrace();
                                }
                            }else {
                                // Chain end: reached after the last main-read or settings-read
                                // reply, after type 11, and after any type 10 or above that has no
                                // step of its own here. Emptying tempAddrArray stops any further
                                // stepping.
                                dataType = 0;
                                dataIndex = 0;
                                tempAddrArray = new int[0];
                            }
                        }
                    }
                });
    }

    /**
     * Gives the smallest notification length that each response handler reads into, so a short or
     * split packet is dropped before any array access. A two-register reply uses bytes 3 to 6 and
     * needs 7 bytes; so does every main-read step, which decodes bytes 3 to 6 before it looks at
     * the index. A single 16-bit field uses bytes 3 and 4 and needs 5. Type 11 reads three
     * floats up to byte 14 and needs 15. Types whose handlers never read the payload return 0. A
     * handler that reads further must raise its entry here.
     */
    private static int requiredLength(int type, int index){
        switch (type) {
            case 1:
                return 7;
            case 2:
                return (index == 0 || index == 2 || index == 4) ? 7 : 5;
            case 3:
                // Write echoes before index 3 are never read, so any length passes and the write
                // chain keeps stepping.
                return index == 3 ? 5 : 0;
            case 11:
                return 15;
            case 25:
            case 71:
            case 77:
                return 7;
            case 1073:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Placeholders stay shown until the read replies refill each field.
     */
    private void initReadView(){
        mainDataTextView.setText("---");
        temperatureTextView.setText("---");
        voltageTextView.setText("---");
    }

    int calIndex = 1;
    /**
     * Point index from 1 to 5, set by the calibration thread. The type 21 step uses it to choose
     * the vo address, and the default exit branch writes it to register 28.
     */
    private int tempCalIndex = 0;
    /**
     * Stays null until a calibration start reads the "voDatas" extra.
     */
    private int[] tempCalVoArray = null;
    /**
     * Taken from the "operate" extra, with 1 as the default.
     */
    private int calOperate = 1;//1-start，2-exit last
    /**
     * Shared by the connect and read timeouts. removeCallbacks in connectSuccess, connectFail,
     * onDestroy and the read-finish paths cancels it.
     */
    private Runnable cmdTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // With operate 0, from a finished earlier run or the initial value, a late firing does
            // nothing.
            if(operate == 1){
                dismissWaitingDialog();
                connectFail();
            }else if(operate == 2){
                dismissWaitingDialog();
                Toast.makeText(DeviceConnectActivity.this, R.string.tip_read_timeout, Toast.LENGTH_SHORT).show();
            }
            operate = 0;
        }
    };

    /**
     * Receives the "android.intent.action.ble.commandReceiver" broadcast registered in onCreate.
     */
    private class BLeCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The command defaults to 0 when absent. It is only logged and changes no state.
            int command = intent.getIntExtra("command", 0);
            System.out.println("BLeCommandReceiver command=="+command);

        }
    }
}
