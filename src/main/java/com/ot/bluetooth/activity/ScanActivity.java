/*
 * Scans for Bluetooth LE devices, lists those whose manufacturer data has the expected layout, and
 * lets the user add a new one. Tapping a new device connects to it and reads three blocks of
 * holding registers over Modbus RTU, using the notify and write characteristics. A naming dialog
 * then saves the device to the database and seeds TaskService.deviceDataMap. Control runs onCreate
 * → startScan → onScanning → onItemClick → connect → notifyData and sendReadCommand →
 * onCharacteristicChanged → addDevice. The fields operate and dataIndex carry the state shared
 * between the callbacks and the timeout task.
 */
package com.ot.bluetooth.activity;

import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.base.ByteArrayUtils;
import com.gw.util.android.base.ThreadUtils;
import com.gw.util.android.ble.BleDataBean;
import com.gw.util.android.ble.BleParseUtils;
import com.gw.util.android.string.StringUtils;
import com.ot.R;
import com.ot.apapter.BaseRecyclerViewAdapter;
import com.ot.bluetooth.adapter.ScanDeviceAdapter;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DeviceBean;
import com.ot.common.bean.DeviceType;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.DataParseUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.common.utils.modbus.ModbusError;
import com.ot.common.utils.modbus.ModbusRtuMaster;
import com.ot.common.view.RecyclerViewDivider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * @Description: 扫描页面
 */
public class ScanActivity extends BaseActivity {
//============================================================UI控件 - Start
    private ImageButton backImageButton;// 返回
    private ImageButton scanImageButton;// 扫描
    private RecyclerView scanDeviceRecyclerView;// 扫描列表
    private ScanDeviceAdapter scanDeviceAdapter;// 扫描适配器
//============================================================UI控件 - End


//============================================================变量 - Start
    private final static String TAG_SCAN = "tag_scan";//TAG
    /**
     * Next numeric suffix that getAutoName tries first. It stays ahead of names already handed out
     * in this screen, even unsaved ones, so two new devices in one scan get different default
     * names.
     */
    private int num = 1;// 默认名称序号
    /**
     * Built in onItemClick from the scan data, but only written to the database when the name
     * dialog is confirmed.
     */
    private DeviceModel selectedDevice;//选中的设备
    /**
     * Backing list of the adapter; startScan clears it before each new scan.
     */
    private final List<DeviceBean> deviceList = new ArrayList<>();// 扫描出来的设备列表
    /**
     * Set on connection success and used as the target for notify, write and disconnect.
     */
    private BleDevice selectedBleDevice;//已经选中的设备

    private DeviceDao deviceDao;//设备数据库操作类

    private final String namePrefix = "LS-";//名称前缀

    /**
     * Start registers requested in order by dataIndex 0, 1 and 2. The replies are parsed as
     * firmware version, hardware type and SN respectively.
     */
    private final int[] hardwareDataArray = {170,174,180};
//============================================================变量 - End


//============================================================modbus处理数据 - Start
    private int operate = 0;//操作流程

    /**
     * Position in the read chain. It indexes hardwareDataArray for the next request and tells
     * onCharacteristicChanged which reply has just arrived.
     */
    private int dataIndex = 0;// 数据包关系

    /**
     * Modbus slave address passed to every request built here.
     */
    private int slave = 0;// 从机

    private ModbusRtuMaster modbusRtuMaster = new ModbusRtuMaster();// 指令生成工具类

    private String firmwareVersion = "";//固件版本
    private String hardwareType = "";//硬件型号
    private String hardwareSn = "";//硬件SN
//============================================================modbus处理数据 - End


//============================================================modbus指令超时处理 - Start
    private Handler delayHandler = new Handler();// 超时处理

    /**
     * Posted with a 10 s delay when connecting starts and again after connecting succeeds.
     * connectSuccess and connectFail remove it, so it only fires if the current phase stalls.
     */
    private Runnable cmdTimeoutTask = new Runnable() {// 指令处理超时处理线程

        @Override
        public void run() {
            // The connection did not complete in 10 s; the waiting dialog is closed with no toast.
            if (operate == 1) {// 连接

                dismissWaitingDialog();
                connectFail();
            } else if (operate == 2) {// 设备连接成功后的读取设备数据超时

                dismissWaitingDialog();
                Toast.makeText(ScanActivity.this, R.string.tip_read_timeout, Toast.LENGTH_SHORT).show();
            }

            // Back to idle, so a stale phase value cannot steer a later timeout.
            operate = 0;
        }
    };
//============================================================modbus指令超时处理 - End


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bt_activity_device_scan);

        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        backImageButton = findViewById(R.id.ib_back);
        scanImageButton = findViewById(R.id.ib_scan);
        scanDeviceRecyclerView = findViewById(R.id.rv_scan_device);
        scanDeviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        scanDeviceAdapter = new ScanDeviceAdapter(this, deviceList);
        scanDeviceRecyclerView.setAdapter(scanDeviceAdapter);

        deviceDao = new DeviceDao(this);
        // Draws a divider line between the list rows.
        scanDeviceRecyclerView.addItemDecoration(new RecyclerViewDivider(
                this, LinearLayoutManager.HORIZONTAL, 0, ContextCompat.getColor(this, R.color.colorDivider)));

        scanDeviceAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onHeaderClick(View headerView) {

            }

            @Override
            public void onItemClick(int position) {
                // The list position maps straight into deviceList, because the adapter was given
                // this same list.
                DeviceBean deviceBean = deviceList.get(position);
                DeviceModel deviceModel = deviceDao.findByMac(deviceBean.getMac());
                // The device is already saved: show a toast and stop, without connecting.
                if (deviceModel != null) {// 设备已存在

                    Toast.makeText(ScanActivity.this, getResources().getString(R.string.tip_add_device_fali3), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Builds the record from advertised data only: scan name, MAC, type, K, tempMode 1
                // and the time of the tap. Version, type and SN are added after the reads.
                DeviceModel deviceModelTemp = new DeviceModel();
                deviceModelTemp.setName(deviceBean.getName());
                deviceModelTemp.setFirstName(deviceBean.getName());
                deviceModelTemp.setMac(deviceBean.getMac());
                deviceModelTemp.setType(deviceBean.getType());
                deviceModelTemp.setK(deviceBean.getK());
                deviceModelTemp.setTempMode(1);
                deviceModelTemp.setAddTime(System.currentTimeMillis());
                selectedDevice = deviceModelTemp;
                connect(deviceBean.getMac());
            }

            @Override
            public void onFooterClick(View footerView) {

            }
        });

        // Scanning begins as soon as the screen opens, without waiting for a button press.
        startScan();

        backImageButton.setOnClickListener(this);
        scanImageButton.setOnClickListener(this);
    }

    /**
     * Drops any link still open from a connection made here, so it does not outlive the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BleManager.getInstance().disconnectAllDevice();
    }

    // 设置扫描规则
    private void setScanRule() {
        UUID[] uuids = {UUID.fromString(BaseUtils.bleSearchServiceUuidString)};// 扫描Uuid
        BleScanRuleConfig scanRuleConfig = null;
        if (!BaseUtils.isTest) {

            scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setServiceUuids(uuids)//设置指定的服务Uuid
                    .setAutoConnect(false)//是否自动连接
                    .setScanTimeOut(10000)//设置扫描超时时间，10秒
                    .build();
        } else {

            scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setAutoConnect(false)//是否自动连接
                    .setScanTimeOut(10000)//设置扫描超时时间，10秒
                    .build();
        }

        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    // 开始扫描
    private void startScan() {
        deviceList.clear();
        scanDeviceAdapter.notifyDataSetChanged();
        showWaitingDialog(getResources().getString(R.string.tip_searching));
        setScanRule();

        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.i(TAG_SCAN, "onScanStarted=" + success);
                if (!success) {

                    Toast.makeText(ScanActivity.this, getResources().getString(R.string.tip_search_fail), Toast.LENGTH_SHORT).show();
                    dismissWaitingDialog();
                }
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);

            }

            @Override
            public void onScanning(BleDevice result) {
                String mac = result.getMac();
                System.out.println("mac--" + mac);
                // Splits the advertisement into its data structures, keyed by AD type byte.
                Map<Byte, BleDataBean> dataBeanMap = BleParseUtils.getSpecificData(result.getScanRecord());
                if (dataBeanMap != null) {
                    // 0xFF：厂商自定义数据
                    BleDataBean bleDataBean = dataBeanMap.get((byte) -1);
                    // Only records of length 23 whose byte 6 equals 1 are accepted. Byte 7 holds
                    // both the big type and K, which TypeUtils extracts.
                    if (bleDataBean != null && bleDataBean.getLength() == 23 && bleDataBean.getDatas()[6] == 1) {
                        byte bigTypeByte = bleDataBean.getDatas()[7];
                        int type = TypeUtils.getBigType(bigTypeByte);
                        int k = TypeUtils.getK(bigTypeByte);
                        DeviceType deviceType = TypeUtils.getType(type);
                        // A type byte that TypeUtils cannot map is ignored and the device is not
                        // listed.
                        if (deviceType == null) {// 错误类型

                            return;
                        }

                        DeviceModel deviceModel = deviceDao.findByMac(mac);
                        DeviceBean deviceBean = new DeviceBean();
                        deviceBean.setMac(mac);
                        deviceBean.setType(type);
                        // A new device gets an auto name, its K value and status 0. A saved device
                        // shows its stored name with status 1, and K is not set.
                        if (deviceModel == null) {// 设备不存在

                            deviceBean.setName(getAutoName(deviceType));
                            deviceBean.setK(k);
                            deviceBean.setStatus(0);
                        } else {// 设备已经存在

                            deviceBean.setName(deviceModel.getName());
                            deviceBean.setStatus(1);
                        }

                        deviceList.add(deviceBean);
                        scanDeviceAdapter.notifyDataSetChanged();
                    }
                }


            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.i(TAG_SCAN, "onScanFinished=");
                dismissWaitingDialog();
            }
        });
    }

    /**
     * Rapid repeat taps are discarded before the button is identified.
     */
    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == backImageButton) {//返回
            BleManager.getInstance().cancelScan();
            finish();
        } else if (v == scanImageButton) {// 扫描
            // A scan is not restarted while one is still running; startScan would clear the list
            // mid-scan.
            if (BleManager.getInstance().getScanSate() != BleScanState.STATE_SCANNING) {
                startScan();
            }
        }

    }

    // 获取默认名称
    private String getAutoName(DeviceType deviceType) {
        String name = namePrefix + deviceType.getName() + "-";

        // 获取最新可用的默认名称
        int index = num;
        while (index < 100) {
            // Single-digit indexes are padded with a zero, so 5 becomes "05".
            String nameStr = name + ((index < 10) ? "0" + index : "" + index);
            DeviceModel deviceModel = deviceDao.findByName(nameStr);
            System.out.println(nameStr + "  ==  " + deviceModel);
            if (deviceModel == null) {
                num = index + 1;
                return nameStr;
            }

            index += 1;
        }

        return name;
    }

    // 连接
    private void connect(String mac) {
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                System.out.println("---====>onStartConnect()");
                showWaitingDialog(getString(R.string.tip_connecting));
                // Enters the connecting phase and arms the 10 s connect timeout.
                operate = 1;

                delayHandler.postDelayed(cmdTimeoutTask, 10 * 1000);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                System.out.println("---====>onConnectFail()");
                Toast.makeText(ScanActivity.this, R.string.tip_connect_fail, Toast.LENGTH_SHORT).show();
                connectFail();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                System.out.println("---====>onConnectSuccess()");
                selectedBleDevice = bleDevice;

                connectSuccess();
                Toast.makeText(ScanActivity.this, R.string.tip_connect_success, Toast.LENGTH_SHORT).show();

                // 打开数据通知
                notifyData();

                operate = 2;

                delayHandler.postDelayed(cmdTimeoutTask, 10 * 1000);

                // isShow comes from BaseActivity. When it is false, no read request is sent and
                // the read timeout posted above ends phase 2.
                if (!isShow) {
                    return;
                }

                showWaitingDialog(getString(R.string.tip_connect_success_reading));
                sendReadCommand();
            }

            @Override
            public void onDisConnected(boolean isActiveDisconnect, BleDevice device, BluetoothGatt gatt, int status) {
                System.out.println("---====>onDisConnected()");
                connectFail();

            }
        });
    }

    // 连接成功
    private void connectSuccess() {
        delayHandler.removeCallbacks(cmdTimeoutTask);
        dismissWaitingDialog();
    }

    // 连接失败或者断开连接
    private void connectFail() {
        delayHandler.removeCallbacks(cmdTimeoutTask);
        dismissWaitingDialog();
    }

    // 发送读取数据
    void sendReadCommand() {
        dataIndex = 0;

        try {
            writeData(modbusRtuMaster.readHoldingRegister(slave, hardwareDataArray[dataIndex]));
        } catch (ModbusError modbusError) {
            modbusError.printStackTrace();
        }

    }

    /**
     * Each call spawns a thread that sleeps 500 ms and then writes, so the BLE write is delayed
     * and kept off the UI thread. The callbacks only log, and a failed write does not advance
     * dataIndex.
     */
    public void writeData(final byte[] datas) {
        new Thread() {
            @Override
            public void run() {
                ThreadUtils.sleep(500);
                BleManager.getInstance().write(
                        selectedBleDevice,
                        BaseUtils.bleServiceUuidString,
                        BaseUtils.bleWriteUuidString,
                        datas,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                System.out.println("---====>onWriteSuccess()--" + dataIndex + "====" + ByteArrayUtils.bytes2HexString(justWrite));
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                System.out.println("---====>onWriteFailure()--" + exception.getDescription());
                            }
                        });
            }
        }.start();

    }

    // 接收数据
    public void notifyData() {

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

                    @Override
                    public void onCharacteristicChanged(final byte[] data) {
                        System.out.println("---====>onCharacteristicChanged--t--" + (dataIndex) + "--" + ByteArrayUtils.bytes2HexString(data));
                        try {
                            dataIndex++;
                            if(dataIndex==1){
                                firmwareVersion = DataParseUtils.getFirmwareVersion(data);
                                writeData(modbusRtuMaster.readHoldingRegisters(slave, hardwareDataArray[dataIndex], 6));
                            }else if (dataIndex==2){
                                hardwareType = DataParseUtils.getHardwareType(data);
                                writeData(modbusRtuMaster.readHoldingRegisters(slave, hardwareDataArray[dataIndex], 5));
                            }else if (dataIndex==3){
                                hardwareSn = DataParseUtils.getHardwareSn(data);

                                dismissWaitingDialog();
                                // All three values are already held in fields, so the link is
                                // dropped before the dialog appears.
                                BleManager.getInstance().disconnect(selectedBleDevice);

                                addDevice();
                            }
                        } catch (ModbusError modbusError) {
                            modbusError.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Shows a non-cancelable dialog prefilled with the default name and the three values read from
     * the device.
     */
    private void addDevice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_name, null);
        final EditText editText = dialogView.findViewById(R.id.edit_text);
        final TextView firmwareTextView = dialogView.findViewById(R.id.tv_fv);
        final TextView hardwareTypeTextView = dialogView.findViewById(R.id.tv_ht);
        final TextView hardwareSnTextView = dialogView.findViewById(R.id.tv_hs);
        final TextView kTextView = dialogView.findViewById(R.id.tv_k);
        final LinearLayout kLayout = dialogView.findViewById(R.id.layout_k);// K值布局
        editText.setText(selectedDevice.getName());
        firmwareTextView.setText(firmwareVersion);
        hardwareTypeTextView.setText(hardwareType);
        hardwareSnTextView.setText(hardwareSn);
        kTextView.setText(TypeUtils.getShowK(selectedDevice.getK()));
        // The K row is shown only for type 6.
        if (selectedDevice.getType() == 6){
            kLayout.setVisibility(View.VISIBLE);
        }else{
            kLayout.setVisibility(View.GONE);
        }

        builder.setCancelable(false);
        builder.setView(dialogView);
        builder.setTitle(getResources().getString(R.string.text_name_confirm));
        // Cancel saves nothing and leaves the user on the scan list.
        builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton(getResources().getString(R.string.text_add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Names that are empty or longer than 15 characters after trimming get a toast and
                // are not saved. The AlertDialog button still closes the dialog.
                String str = editText.getText().toString().trim();
                if(StringUtils.isEmpty(str)){
                    Toast.makeText(ScanActivity.this, getResources().getString(R.string.tip_add_device_fali1), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(str.length()>15){
                    Toast.makeText(ScanActivity.this, getResources().getString(R.string.tip_add_device_fali2), Toast.LENGTH_SHORT).show();
                    return;
                }

                selectedDevice.setName(str);

                selectedDevice.setFirmwareVersion(firmwareVersion);
                selectedDevice.setHardwareType(hardwareType);
                selectedDevice.setHardwareSn(hardwareSn);

                // 添加设备到数据库
                deviceDao.create(selectedDevice);

                // 初始化数据
                TaskService.deviceDataMap.put(
                        selectedDevice.getMac(),
                        new DeviceDataBean(
                                selectedDevice.getMac(),
                                selectedDevice.getType(),
                                selectedDevice.getMode(),
                                selectedDevice.getHold()));
                // Closes the scan screen only after a successful add.
                finish();
            }
        });

        builder.show();
    }
}
