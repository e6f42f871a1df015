/*
 * Runs a USB serial link to a measuring instrument as a Modbus RTU master on slave 1. Each request
 * is sent with a blocking write, and the single command field records which reply is expected, so
 * the callback installed by registerDataCallback knows what the next frame means and usually sends
 * the follow-up request itself. Chains start from three places: readDevice begins identification,
 * which stores or updates the device row; the timer polls readings once Common.serialModel is 1;
 * and EventBus intents routed through dealCommand start the settings and calibration chains.
 * Results leave as WiredCommonMessageEvent posts, through the shared BaseUtils.usbDeviceDataMap
 * beans and through the bound ServiceCallback. Only one request is tracked at a time, so starting
 * a chain while another is running changes which branch the pending reply reaches.
 */
package com.ot.wired.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.callback.IDataCallback;

import com.gw.util.android.base.ByteArrayUtils;
import com.gw.util.android.base.MathUtils;
import com.gw.util.android.base.ThreadUtils;
import com.ot.R;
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
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.LogUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.common.utils.modbus.IEEE754Utils;
import com.ot.common.utils.modbus.ModbusError;
import com.ot.common.utils.modbus.ModbusRtuMaster;
import com.ot.wired.listener.ServiceCallback;
import com.ot.wired.utils.Common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Bound service: onCreate opens the DAOs, starts the polling timer and joins EventBus, and
 * onDestroy undoes the timer and EventBus steps. All USB replies funnel through the one callback,
 * whose branches share the fields below.
 */
public class UsbService extends Service {

    private static final String TAG = "MyBindService";
    /**
     * Returned by every onBind call. Clients use it to reach this instance and to set or clear the
     * single callback.
     */
    private final IBinder binder = new UsbBinder();
    /**
     * There is one listener at a time. It is read on the main thread when message 11 is handled,
     * and while it is null finish notices are dropped.
     */
    private ServiceCallback callback;
    /**
     * Timer period in milliseconds. The poll, the offline check and the auto-save counter all
     * advance once per 1990 ms tick, so the auto-save interval is reached in whole ticks.
     */
    public static final long TASK_TIME = 1990;
    //定时器
    private final Timer timeoutTimer = new Timer();
    /**
     * Time of the last poll reply that updated a cached bean. A value of 0 means no update is
     * pending, which keeps the offline notice from firing before any data has arrived or twice for
     * one silence.
     */
    private long lastUpdateTime = 0;

    /**
     * Milliseconds counted towards the next auto-save; it grows by TASK_TIME on each tick. With
     * BaseUtils.autoSaveTime at 10 seconds, the sixth tick reaches 11940, which is at least 10000,
     * so it saves and resets the counter to 0.
     */
    private long tempAutoSaveTime = 0;

    private DeviceDao deviceDao;
    private DeviceDataDao deviceDataDao;

    /**
     * Device found or created by the identification chain. The poll, base-data and settings
     * branches read its type or temperature mode, so they rely on identification having run first
     * in this service instance.
     */
    private DeviceModel device;

    /**
     * Builds each Modbus request frame that is written to the USB serial port; every request here
     * targets slave address 1.
     */
    private final ModbusRtuMaster modbusRtuMaster = new ModbusRtuMaster();
    private final int slave = 1;
    /**
     * State of the single request/reply exchange. It is set to the code of the expected reply just
     * before each write, set to 0 when a write reports no bytes sent, and matched in onData to
     * pick a branch. Codes 1 to 8 identify the device, 11 to 13 poll, 21 to 24 read base data, 31
     * to 36 read settings, 40 to 43 write settings, and 51 to 78 handle calibration and its reset.
     */
    private int command = 0;
    private static final String ACTION_USB = "android.hardware.usb.action.USB_DEVICE_ATTACHED";

    /**
     * Collects the settings read back by the 31 to 36 chain and the slope from the COND
     * calibration finish. It is a Hashtable, whose methods are synchronized, and it is only
     * written here.
     */
    private final Map<String, Object> settingInfoMap = new Hashtable<>();
    /**
     * Readings gathered by the 21 to 24 chain. It is cleared at step 23, and each entry then
     * becomes one extra of the result intent.
     */
    private final Map<String, Object> tempDataMap = new Hashtable<>();
    /**
     * Holds a settings write between replies. Only the mode goes out first; the shutdown time and
     * manual temperature are read from here by the later reply branches.
     */
    private final WriteSettingBean settingBean = new WriteSettingBean();
    /**
     * Holds the calibration point index and the pH and voltage register values between the pH
     * write and the voltage write that follows its reply.
     */
    private final WriteCalBean calBean = new WriteCalBean();
    /**
     * Static MAC of the device being polled, set when identification finishes. It keys
     * BaseUtils.usbDeviceDataMap in the poll and calibration-default branches.
     */
    public static String selectMac = "";
    /**
     * Next suffix tried by getAutoName. It is never reset, so numbering continues from the last
     * name given for as long as this instance lives.
     */
    private int num = 1;
    private final String nameTitle = "LS-";
    /**
     * First register of the pH value for each of the five calibration points. Point index 1 to 5
     * maps to element index minus 1, so point 3 uses registers 34 and 35.
     */
    private static final int[] calWritePhArray = {30, 32, 34, 36, 38};
    /**
     * First register of the voltage value for each calibration point, with the same mapping; point
     * 3 uses registers 44 and 45.
     */
    private static final int[] calWriteVoArray = {40, 42, 44, 46, 48};
    /**
     * Register addresses read during identification: the firmware version, then the hardware type
     * (5 registers), then the serial number (6 registers).
     */
    private final int[] deviceDataArray = {0xAA, 0xAE, 0xB4};
    /**
     * Main reading and temperature carried from one poll or base-data reply to the reply of the
     * same chain that consumes them.
     */
    private float mainData;
    private float temperature;

    /**
     * Binder handed to bound clients. Both callback methods write the service's one callback
     * field, so a second client replaces the first.
     */
    public class UsbBinder extends Binder {

        public UsbService getService() {
            return UsbService.this;
        }

        public void setCallback(ServiceCallback callback) {
            UsbService.this.callback = callback;
        }

        public void removeCallback() {
            UsbService.this.callback = null;
        }

    }

    public UsbService() {

    }

    /**
     * The DAOs are opened before the timer starts, because a tick may reach the auto-save path
     * that uses them. Registering with EventBus lets the two onMessageEvent methods receive
     * request intents.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "UsbService onCreate called");
        deviceDao = new DeviceDao(this);
        deviceDataDao = new DeviceDataDao(this);
        //开启定时器
        timeoutTimer.schedule(timeoutTask, TASK_TIME, TASK_TIME);
        // 注册EventBus
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent event) {
        // Both event types hand their intent to dealCommand on the main thread.
        Intent intent = event.getIntent();
        dealCommand(intent);
    }

    /**
     * The WiredCommonMessageEvent posts made by onData also arrive here. They reach dealCommand,
     * which acts only on the request codes it lists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WiredCommonMessageEvent event) {
        Intent intent = event.getIntent();
        dealCommand(intent);
    }

    /**
     * Starts one request chain per intent. Only the BaseReceiver action is handled, and the
     * command extra picks the chain. Each branch sets command before its write so that the reply
     * lands in the matching onData branch. All branches except the calibration write run on the
     * main thread and wait on syncWriteData with a timeout argument of 2000.
     */
    private void dealCommand(Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "MainActivity onReceive action=" + action);
        if (action.equals("android.intent.action.main.BaseReceiver")) {
            int cmd = intent.getIntExtra("command", 0);
            Log.i(TAG, "MainActivity onReceive command=" + cmd);
            // Base-data read of registers 0 and 1 with command 21. The 21 to 24 chain ends with a
            // READ_DEVICE_DATA_CALLBACK intent.
            if (cmd == BaseUtils.COMMAND_READ_DEVICE_DATA) {
                try {
                    readBaseData();
                } catch (ModbusError e) {
                    e.printStackTrace();
                }
            } else {
                // Settings read starting at 0x0014 with command 31. The 31 to 36 chain posts one
                // intent per setting as it is read.
                if (cmd == BaseUtils.COMMAND_READ_DEVICE_SETTING) {
                    try {
                        readSettingData();
                    } catch (ModbusError e) {
                        e.printStackTrace();
                    }
                } else if (cmd == BaseUtils.COMMAND_READ_DEVICE_SETTING_RESET) {
                    try {
                        resetCalData();
                    } catch (ModbusError e) {
                        e.printStackTrace();
                    }
                } else if (cmd == BaseUtils.COMMAND_WRITE_DEVICE_SETTING) {
                    // The defaults are mode 1, a shutdown time of 20 and a manual temperature of
                    // 25.0. Only the temperature mode is written now; its reply (0x28 = 40)
                    // continues the chain in onData with the shutdown time.
                    int tempMode = intent.getIntExtra("tempModel", 1);
                    int tempTime = intent.getIntExtra("shutdownTime", 20);
                    float manualTemp = intent.getFloatExtra("manualTemp", 25.0f);
                    // The three values are stored before the write, because the replies at 40 and
                    // 41 read the shutdown time and the manual temperature back from settingBean.
                    settingBean.setTempMode(tempMode);
                    settingBean.setShutdownTime(tempTime);
                    settingBean.setManualTemp(manualTemp);
                    writeSettingData();
                } else if (cmd == BaseUtils.COMMAND_READ_DEVICE_CAL_DEFAULT) {
                    // The index defaults to 0, which readCalDataDefault rejects without sending
                    // anything.
                    int index = intent.getIntExtra("index", 0);
                    readCalDataDefault(index);
                } else if (cmd == BaseUtils.COMMAND_WRITE_DEVICE_CAL_PH) {
                    // Runs on a new thread that sleeps 1500 ms before writing, so the main thread
                    // is not held for that time. Operate 1 writes one calibration point; operate 2
                    // finishes calibration by a path chosen by the device type.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                // The pause comes before calBean and command are touched, so a
                                // reply that arrives in the meantime is still matched against the
                                // older command value.
                                ThreadUtils.sleep(1500L);
                                int index = intent.getIntExtra("index", 0);
                                int type = intent.getIntExtra("type", 0);
                                int operate = intent.getIntExtra("operate", 1);
                                int[] phDatas = intent.getIntArrayExtra("phDatas");
                                int[] voDatas = intent.getIntArrayExtra("voDatas");
                                // calBean is filled before any write, so that the reply branch at
                                // 51 finds the same index and voltage array when it writes the
                                // second half.
                                calBean.setCalOperate(operate);
                                calBean.setPhDatas(phDatas);
                                calBean.setVoDatas(voDatas);
                                calBean.setIndex(index);
                                if (operate == 1) {
                                    // Only points 1 to 5 exist in calWritePhArray; any other index
                                    // returns after calBean has been updated but before command
                                    // changes.
                                    if (index <= 0 || index > 5) {
                                        return;
                                    }
                                    writeCalData(type);
                                } else if (operate == 2) {
                                    // DO finish: the reply at 56 posts COMMAND_WRITE_DEVICE_CAL
                                    // with data 0f.
                                    if (type == DeviceTypeEnum.DO) {
                                        byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x004E, 0x0037);//78
                                        int length = buf.length;
                                        command = 0x38;//56
                                        int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
                                        if (writeResult <= 0) {
                                            command = 0;
                                        }
                                    } else if (type == DeviceTypeEnum.COND) {
                                        byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x004E, 0x0037);
                                        int length = buf.length;
                                        command = 0x4C;//76
                                        int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
                                        if (writeResult <= 0) {
                                            command = 0;
                                        }
                                    } else {//单点校准
                                        // Writes the point index to 0x001C. The reply at 53 writes
                                        // 0x004E, 54 waits 1 s and reads the slope at 0x0032, and
                                        // 55 posts that slope as a percentage.
                                        byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x001C, calBean.getIndex());
                                        int length = buf.length;
                                        command = 0x35;//53
                                        int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
                                        if (writeResult <= 0) {
                                            command = 0;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // An exception from the frame builder or the write leaves command
                                // at the code set before the write, so a later frame is read as
                                // that reply.
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else if (cmd == BaseUtils.COMMAND_WRITE_DEVICE_CAL_CANCEL) {
                    try {
                        // Calibration cancel: the reply at 72 posts
                        // WRITE_DEVICE_CAL_CANCEL_CALLBACK.
                        byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x004D, 0x0037);//77
                        int length = buf.length;
                        command = 0x48;//72
                        int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
                        if (writeResult <= 0) {
                            command = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (cmd == BaseUtils.COMMAND_CAL_TYPE2) {
                    try {
                        int[] voDatas = intent.getIntArrayExtra("voDatas");
                        // Writes the two voltage values to 0x003A and 0x003B. The reply at 73
                        // posts COMMAND_WRITE_DEVICE_CAL without a data extra.
                        byte[] buf = modbusRtuMaster.writeHoldingRegisters(1, 0x003A, 2, voDatas);//58
                        int length = buf.length;
                        command = 0x49;//73
                        int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
                        if (writeResult <= 0) {
                            command = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (cmd == BaseUtils.COMMAND_CAL_SAVE) {
                    try {
                        // Calibration save: the reply at 74 posts CAL_SAVE_CALLBACK.
                        byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x004E, 0x0037);//78
                        int length = buf.length;
                        command = 0x4A;//74
                        int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
                        if (writeResult <= 0) {
                            command = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "UsbService onUnbind called");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops any further ticks from posting handler messages or reaching
        // the DAOs. Leaving EventBus stops request intents from arriving.
        super.onDestroy();
        Log.d(TAG, "UsbService onDestroy called");
        //关闭定时器
        timeoutTimer.cancel();
        // 反注册EventBus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "UsbService onBind called");
        return binder;
    }

    /**
     * 读取设备信息
     *
     */
    public void readDevice() throws Exception {
        // Starts identification by reading 3 registers from 0xAB with command 1. onData then walks
        // commands 1, 2, 3, 4, 5 and 6, plus 8 for non-COND devices, and ends by setting selectMac
        // and Common.serialModel to 1, which turns on polling. Replies are handled only through
        // the callback set by registerDataCallback.
        LogUtils.i(TAG, " ----------- readDevice");
        byte[] buf = modbusRtuMaster.readHoldingRegisters(1, 0xAB, 3);
        int length = buf.length;
        command = 1;
        // Unlike the other requests, a write that sends nothing here logs the failure and leaves
        // command at 1.
        int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
        if (writeResult > 0) {
            LogUtils.i(TAG, "发送成功--" + ByteArrayUtils.bytes2HexString(buf));
        } else {
            LogUtils.i(TAG, "发送失败");
        }
    }
    /**
     * 读取设备数据
     *
     */
    private void readDeviceData() throws ModbusError {
        try {
            // Poll step one reads registers 0 and 1, the main reading, with command 11. The
            // replies at 11, 12 and 13 then read temperature and battery and update the cached
            // bean.
            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, 0, 2);
            int length = buf.length;
            command = 11;
            int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
            if (writeResult <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 读取默认设备数据
     *
     */
    private void readBaseData() throws ModbusError {
        try {
            // Same request as the poll, but command 21 routes the reply into the base-data chain,
            // which adds the voltage and, for COND devices, k, and reports to the screen instead
            // of the bean.
            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, 0, 2);
            int length = buf.length;
            command = 21;
            int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
            if (writeResult <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 读取设置的数据
     *
     */
    private void readSettingData() throws ModbusError {
        try {
            // Registers 0x0014 and 0x0015 hold the baud rate that the reply at 31 decodes.
            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, 0x0014, 2);
            int length = buf.length;
            command = 31;
            int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
            if (writeResult <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 重置校准数据
     *
     */
    private void resetCalData() throws ModbusError {
        try {
            // Nothing in the reply is used; command 61 only posts the reset callback.
            byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x004F, 0x0037);
            int length = buf.length;
            command = 0x3D;//61
            int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
            if (writeResult <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 写入设置的数据
     *
     */
    private void writeSettingData() {
        try {
            // 0x0017 holds the temperature mode, read back by the identification and settings reads.
            byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x0017, settingBean.getTempMode());
            int length = buf.length;
            command = 0x28;
            int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
            if (writeResult <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 读取单点校准默认参数
     *
     */
    private void readCalDataDefault(int index) {
        try {
            // Only points 1 to 5 map into calWritePhArray; any other index returns before command
            // changes.
            if (index < 1 || index > 5) {
                return;
            }
            // Reads the two pH registers of the point, so index 2 reads registers 32 and 33. The
            // reply at 71 is rounded to the polled bean's decimal count.
            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, calWritePhArray[index - 1], 2);
            int length = buf.length;
            command = 0x47;//71
            int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
            if (writeResult <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 写入校准参数
     *
     */
    private void writeCalData(int type) throws ModbusError {
        try {
            // The point index from calBean, from 1 to 5 as checked by the caller, picks the pH
            // registers; index 1 writes 30 and 31.
            byte[] buf = modbusRtuMaster.writeHoldingRegisters(1, calWritePhArray[calBean.getIndex() - 1], 2, calBean.getPhDatas());
            int length = buf.length;
            // Non-COND types continue at 51 with the voltage write. COND continues at 75, which
            // writes 0 to 0x0028 and finishes at 78.
            command = 0x33;
            if (type == DeviceTypeEnum.COND) {
                command = 0x4B;//75
            }
            int writeResult = WCHUARTManager.getInstance().syncWriteData(Common.selectUsbDevice, 0, buf, length, 2000);
            if (writeResult <= 0) {
                command = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the handler for every frame the adapter returns for this device. It reads each
     * reply as a Modbus RTU response of address, function, byte count, data and CRC, so the first
     * register is bytes 3 and 4 and the second is bytes 5 and 6. Every branch reads fixed offsets,
     * so it needs one whole frame per call.
     */
    public void registerDataCallback(final UsbDevice usbDevice) {
        try {
            WCHUARTManager.getInstance().registerDataCallback(usbDevice, new IDataCallback() {
                @Override
                public void onData(int serialIndex, byte[] readBuf, int iBufLen) {
                    // Only the first iBufLen bytes are copied; serialIndex is not used. Most
                    // branches rethrow their exceptions unchecked, so those exceptions leave this
                    // callback.
                    byte[] data_byte = new byte[iBufLen];
                    System.arraycopy(readBuf, 0, data_byte, 0, iBufLen);
                    LogUtils.i(TAG, "callback data: " + command + "，" + iBufLen + "，" + ByteArrayUtils.bytes2HexString(data_byte));
                    // 11 bytes is the full reply to the 3-register read: 5 framing bytes and 6
                    // data bytes. Any other length falls through the later checks unhandled,
                    // because no other branch matches command 1.
                    if (command == 1 && iBufLen == 11) {
                        // The three registers are joined last one first, each high byte first.
                        // Data bytes d0 to d5 at indexes 3 to 8 come out as d4 d5 d2 d3 d0 d1.
                        int position = 7;
                        byte[] bytes = new byte[]{
                                data_byte[position],
                                data_byte[position + 1],
                                data_byte[position - 2],
                                data_byte[position - 1],
                                data_byte[position - 4],
                                data_byte[position - 3],
                        };
                        // Spaces of the hex string become colons. The value waits in
                        // Common.tempMac until the type reply arrives.
                        Common.tempMac = ByteArrayUtils.bytes2HexString(bytes).replace(" ", ":").trim();
                        try {
                            // Register 0x0050 holds the type code k that the next step reads.
                            byte[] buf = modbusRtuMaster.readHoldingRegister(1, 0x0050);
                            int length = buf.length;
                            command = 2;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 2 && iBufLen == 7) {
                        String mac = Common.tempMac;
                        int k = MathUtils.getInteger(data_byte[3], data_byte[4]);
                        int bigType = TypeUtils.getBigType(k);
                        DeviceType deviceType = TypeUtils.getType(bigType);
                        // An unknown type stops here with command left at 2, so no device is
                        // stored and polling is not turned on.
                        if (deviceType == null) {
                            // Shown from the main thread: this callback runs on the library's thread.
                            handler.post(() -> Toast.makeText(UsbService.this, R.string.text_unknow_device, Toast.LENGTH_LONG).show());
                            return;
                        } else {
                            // The lookup is by MAC, so a known device keeps its name and only its
                            // update time changes.
                            device = deviceDao.findByMac(mac);
                            if (device == null) {
                                String name = nameTitle + deviceType.getName() + "-" + "0";
                                for (int i = 1; i < 10; i++) {
                                    DeviceModel deviceModel = deviceDao.findByName(nameTitle + deviceType.getName() + "-" + "0" + i);
                                    if (deviceModel == null) {
                                        break;
                                    }
                                }
                                // A new device gets an automatic name and a fresh data bean in
                                // BaseUtils.usbDeviceDataMap, keyed by MAC, for the poll to fill.
                                // For a device already in the database no bean is added here, and
                                // the poll updates only a bean that is already in the map.
                                device = new DeviceModel();
                                String tempName = getAutoName(deviceType);
                                device.setName(tempName);
                                device.setMac(mac);
                                device.setType((byte) deviceType.getType());// 设备类型
                                device.setK(k);
                                device.setAddTime(System.currentTimeMillis());
                                device.setUpdateTime(System.currentTimeMillis());
                                deviceDao.create(device);
                                DeviceDataBean deviceDataBean = new DeviceDataBean(device.getMac(), device.getType(), device.getMode(), device.getHold());
                                BaseUtils.usbDeviceDataMap.put(device.getMac(), deviceDataBean);
                            } else {
                                device.setUpdateTime(System.currentTimeMillis());
                                deviceDao.update(device);
                            }
                        }
                        try {
                            // 0x0017 is read as the temperature unit here; it is the same register
                            // that the settings chain reports as the temperature mode.
                            byte[] buf = modbusRtuMaster.readHoldingRegister(1, 0x0017);
                            int length = buf.length;
                            command = 3;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 3) {//温度单位
                        int tempUnit = MathUtils.getInteger(data_byte[3], data_byte[4]);
                        int temp;
                        // Any non-zero register value is stored as 1, and the device row is
                        // written only when the mode has changed.
                        if (tempUnit == 0) {
                            temp = 0;
                        } else {
                            temp = 1;
                        }
                        if (device.getTempMode() != temp) {
                            device.setTempMode(temp);
                            deviceDao.update(device);
                        }
                        try {
                            // 0xAA is one register holding the firmware version.
                            byte[] buf = modbusRtuMaster.readHoldingRegister(1, deviceDataArray[0]);
                            int length = buf.length;
                            command = 4;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 4) {//固件版本
                        StringBuilder firmwareStr = new StringBuilder();
                        // The version digits are the low nibble of the first byte, then the high
                        // and low nibbles of the second. Bytes 0x01 and 0x23 give "1.2.3", and the
                        // high nibble of the first byte is dropped.
                        firmwareStr.append(data_byte[3] & 0x0F);
                        firmwareStr.append(".");
                        firmwareStr.append((data_byte[4] & 0xFF) >> 4);
                        firmwareStr.append(".");
                        firmwareStr.append(data_byte[4] & 0x0F);
                        device.setFirmwareVersion(firmwareStr.toString());
                        deviceDao.update(device);
                        try {
                            // 0xAE starts five registers of text for the hardware type.
                            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, deviceDataArray[1], 5);
                            int length = buf.length;
                            command = 5;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 5) {//硬件类型
                        StringBuilder buffer = new StringBuilder();
                        String tempChar = "";
                        // Each register's two bytes are swapped into reading order: the even byte
                        // is held and written after the odd one, so bytes 'B','A' give "AB".
                        // Reading stops at the first zero byte, and a held byte is lost if the
                        // zero falls in the odd position. At most the 10 data bytes of the five
                        // registers are read.
                        for (int i = 0; i < 10; i++) {
                            int index = i + 3;
                            byte aByte = data_byte[index];
                            if (aByte == 0) {
                                break;
                            }
                            int intAbs = aByte & 0xFF;
                            char ch = (char) intAbs;
                            if (i % 2 == 0) {
                                tempChar = ch + "";
                            } else {
                                buffer.append(ch).append(tempChar);
                            }
                        }
                        String hardType = buffer.toString();
                        device.setHardwareType(hardType);
                        deviceDao.update(device);
                        try {
                            // 0xB4 starts six registers for the serial number, of which only the
                            // first ten data bytes are used.
                            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, deviceDataArray[2], 6);
                            int length = buf.length;
                            command = 6;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (command == 6) {//硬件SN
                        StringBuilder buffer = new StringBuilder();
                        String tempChar = "";
                        // This uses the same byte swap as the hardware type, but zero bytes are
                        // kept as characters and the ninth byte is dropped because tempChar is
                        // emptied at i 8. The result has nine characters: bytes "BADCFEHGxI" give
                        // "ABCDEFGHI".
                        for (int i = 0; i < 10; i++) {
                            int index = i + 3;
                            byte tempByte = data_byte[index];
                            char ch = (char) (tempByte & 0xFF);
                            if (i % 2 == 0) {
                                tempChar = i == 8 ? "" : ch + "";
                            } else {
                                buffer.append(ch).append(tempChar);
                            }
                        }
                        String serialNumber = buffer.toString();
                        device.setHardwareSn(serialNumber);
                        deviceDao.update(device);
                        //类型不是6时先读取小数位数，是6时直接开始拉取数据
                        if (device.getType() != DeviceTypeEnum.COND) {
                            try {
                                // 0x0073 holds the number of decimals of the main reading, which
                                // the reply at 8 stores.
                                byte[] buf = modbusRtuMaster.readHoldingRegister(1, 0x0073);
                                int length = buf.length;
                                command = 8;
                                int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                                if (writeResult <= 0) {
                                    command = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // COND devices skip the decimal read, so Common.mainDataDecimalCount
                            // keeps whatever value it held before.
                            selectMac = device.getMac();
                            // serialModel 1 makes each later tick poll this device, and message 11
                            // reports the finished read to the bound callback.
                            Common.serialModel = 1;
                            command = 0;
                            handler.sendEmptyMessage(11);
                        }
                    } else if (command == 8) {
                        int decimalCount = MathUtils.getInteger(data_byte[3], data_byte[4]);
                        System.out.println("decimalCount:" + decimalCount);
                        // Stored globally and copied into the bean on each poll reply at command
                        // 13.
                        Common.mainDataDecimalCount = decimalCount;
                        selectMac = device.getMac();
                        Common.serialModel = 1;
                        // With command at 0 no branch matches, so a stray frame is ignored until
                        // the next tick sets 11.
                        command = 0;
                        handler.sendEmptyMessage(11);
                        return;
                        //询问数据
                    } else if (command == 11) {
                        try {
                            // The two registers are passed second first, as in every float read
                            // here.
                            byte[] reqData = {
                                    data_byte[5], data_byte[6], data_byte[3], data_byte[4]
                            };
                            // Four decimals, HALF_UP, so 12.34567 becomes 12.3457 before the float
                            // conversion.
                            BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(reqData).setScale(4, RoundingMode.HALF_UP);
                            mainData = bigDecimal.floatValue();
                            // ION readings are clamped to the range 0.01 to 999999, so 0 becomes
                            // 0.01 and 1200000 becomes 999999.
                            if (device.getType() == DeviceTypeEnum.ION) {
                                if (mainData > 999999) {
                                    mainData = 999999;
                                } else if (mainData < 0.01) {
                                    mainData = (float) 0.01;
                                }
                            }
                            // Registers 2 and 3 hold the temperature, which the reply at 12
                            // decodes.
                            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, 0x0002, 2);
                            int length = buf.length;
                            command = 12;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        //询问温度
                    } else if (command == 12) {
                        try {
                            byte[] reqData = {
                                    data_byte[5], data_byte[6], data_byte[3], data_byte[4]
                            };
                            // Temperature is kept to one decimal, so 25.46 becomes 25.5.
                            BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(reqData).setScale(1, RoundingMode.HALF_UP);
                            temperature = bigDecimal.floatValue();
                            // 0x0080 and 0x0081 hold the battery level as a float.
                            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, 0x0080, 2);
                            int length = buf.length;
                            command = 13;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        //询问电量
                    } else if (command == 13) {
                        try {
                            byte[] reqData = {
                                    data_byte[5], data_byte[6], data_byte[3], data_byte[4]
                            };
                            BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(reqData).setScale(1, RoundingMode.HALF_UP);
                            // intValue drops the fraction after rounding: 87.46 becomes 87.5 and
                            // then 87.
                            int battle = bigDecimal.intValue();
                            // The bean is keyed by selectMac. If there is none, nothing is updated
                            // or posted and lastUpdateTime keeps its old value, so the offline
                            // notice can still fire.
                            DeviceDataBean dataBean = BaseUtils.usbDeviceDataMap.get(selectMac);
                            if (dataBean != null) {
                                long currentTime = System.currentTimeMillis();
                                // The shown value changes only in collect mode 1 while not ready,
                                // or in mode 2 while not held. The cache, battery and update time
                                // are refreshed on every reply, and the cache always receives the
                                // new reading.
                                if ((BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE && dataBean.getReady() != 1)
                                        || (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_CONT && dataBean.getHold() == 0)) {
                                    dataBean.setData(mainData);
                                    dataBean.setTemperature(temperature);
                                }
                                // Data type, decimal count, battery, signal tag and time are
                                // written on every reply. addCache gets each reading, and the
                                // auto-save saves only beans whose cache is not empty and that
                                // were updated in the last 60 s.
                                dataBean.setDataType((byte) 0);
                                dataBean.setDecimalCount(Common.mainDataDecimalCount);
                                dataBean.setBattle(battle);
                                dataBean.setSignalTag((byte) 1);
                                dataBean.setUpdateTime(currentTime);
                                dataBean.addCache(currentTime, mainData, temperature, 0);
                                // Reports the finished read to the bound callback, then posts the
                                // update notice with the MAC for the TaskService receiver.
                                handler.sendEmptyMessage(11);
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtils.COMMAND_UPDATE_DATA);
                                intent.putExtra("mac", selectMac);
                                EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.TaskService.CommandReceiver", intent));
                                // Restarts the offline countdown that message 1 checks.
                                lastUpdateTime = System.currentTimeMillis();
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 21) {
                        // Base-data chain: the same float decoding as the poll, but without the
                        // ION clamp and without touching the bean.
                        try {
                            byte[] reqData = {
                                    data_byte[5], data_byte[6], data_byte[3], data_byte[4]
                            };
                            BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(reqData).setScale(4, RoundingMode.HALF_UP);
                            mainData = bigDecimal.floatValue();
                            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, 0x0002, 2);
                            int length = buf.length;
                            command = 22;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        //询问温度
                    } else if (command == 22) {
                        try {
                            byte[] reqData = {
                                    data_byte[5], data_byte[6], data_byte[3], data_byte[4]
                            };
                            BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(reqData).setScale(1, RoundingMode.HALF_UP);
                            temperature = bigDecimal.floatValue();
                            // Registers 4 and 5 hold the voltage that the reply at 23 decodes.
                            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, 0x0004, 2);
                            int length = buf.length;
                            command = 23;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 23) {
                        try {
                            byte[] reqData = {
                                    data_byte[5], data_byte[6], data_byte[3], data_byte[4]
                            };
                            BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(reqData).setScale(1, RoundingMode.HALF_UP);
                            float voPressure = bigDecimal.floatValue();
                            // The map is rebuilt on each run, and k starts at 0 so that non-COND
                            // results still carry a k extra.
                            tempDataMap.clear();
                            tempDataMap.put("data", mainData);
                            tempDataMap.put("temp", temperature);
                            tempDataMap.put("vo", voPressure);
                            tempDataMap.put("k", 0);
                            // Only COND devices go on to read k; the others post the four values
                            // now and reset command.
                            if (device.getType() != DeviceTypeEnum.COND) {
                                command = 0;
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.main.BaseReceiver");
                                intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_DATA_CALLBACK);
                                for (Map.Entry<String, Object> entry : tempDataMap.entrySet()) {
                                    System.out.println("方法五的key为：" + entry.getKey() + ",value为：" + entry.getValue());
                                    // The cast to Number selects Intent.putExtra(String,
                                    // Serializable), so each extra is a boxed Float or Integer.
                                    intent.putExtra(entry.getKey(), (Number) entry.getValue());
                                }
                                EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                                return;
                            }
                            command = 24;
                            // Register 0x0049 holds k, which is read only for COND devices.
                            byte[] buf = modbusRtuMaster.readHoldingRegister(1, 0x0049);
                            int length = buf.length;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        //询问k值
                    } else if (command == 24) {
                        try {
                            // Replaces the placeholder 0 with the device's k; the other three
                            // values stay as steps 21 to 23 left them.
                            int k = MathUtils.getInteger(data_byte[3], data_byte[4]);
                            tempDataMap.put("k", k);
                            command = 0;
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.main.BaseReceiver");
                            intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_DATA_CALLBACK);
                            for (Map.Entry<String, Object> entry : tempDataMap.entrySet()) {
                                System.out.println("方法五的key为：" + entry.getKey() + ",value为：" + entry.getValue());
                                intent.putExtra(entry.getKey(), (Number) entry.getValue());
                            }
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 31) {//波特率
                        try {
                            // The baud rate spans two registers: the second times 0x100 plus the
                            // first. Registers 9600 and 0 give 9600, and 0x2C00 and 1 give 11264 +
                            // 256 = 11520.
                            int baudrate = MathUtils.getInteger(data_byte[5], data_byte[6]) * 0x100 + MathUtils.getInteger(data_byte[3], data_byte[4]);
                            settingInfoMap.put("rate", baudrate);
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING_20);
                            intent1.putExtra("data", baudrate);
                            // Each setting is posted as soon as it is read, one intent per
                            // setting, while the map keeps them together.
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                            // 0x0016 is the device address, which the reply at 32 reads.
                            byte[] buf = modbusRtuMaster.readHoldingRegister(1, 0x0016);
                            int length = buf.length;
                            command = 32;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 32) {//地址
                        try {
                            int address = MathUtils.getInteger(data_byte[3], data_byte[4]);
                            settingInfoMap.put("addr", address);
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING_22);
                            intent1.putExtra("data", address);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                            int startAddress = 0x0034;//52
                            // The slope register depends on the stored type: types below 6 read
                            // 0x0032, and the others read 0x0034.
                            if (device.getType() < 6) {
                                startAddress = 0x0032;//50
                            }
                            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, startAddress, 2);
                            int length = buf.length;
                            command = 33;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 33) {//斜率
                        try {
                            byte[] reqData = {
                                    data_byte[5], data_byte[6], data_byte[3], data_byte[4]
                            };
                            // The slope is sent as stored (0.985), as the Bluetooth link does; the
                            // settings screen turns it into a percentage.
                            BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(reqData);
                            // Four decimals, so 0.98456 becomes 0.9846.
                            float slope = bigDecimal.setScale(4, RoundingMode.HALF_UP).floatValue();
                            settingInfoMap.put("slope", slope);
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING_50);
                            intent1.putExtra("data", slope);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                            // 0x0017 is read again, and this time it is posted as the temperature
                            // mode.
                            byte[] buf = modbusRtuMaster.readHoldingRegister(1, 0x0017);
                            int length = buf.length;
                            command = 34;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 34) {//温度模式
                        try {
                            int tempMode = MathUtils.getInteger(data_byte[3], data_byte[4]);
                            settingInfoMap.put("tempMode", tempMode);
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING_23);
                            intent1.putExtra("data", tempMode);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                            // 0x0018 and 0x0019 hold the manual temperature float, the same
                            // registers that the settings write fills.
                            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, 0x0018, 2);
                            int length = buf.length;
                            command = 35;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 35) {//手动温度
                        try {
                            byte[] reqData = {
                                    data_byte[5], data_byte[6], data_byte[3], data_byte[4]
                            };
                            BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(reqData).setScale(4, RoundingMode.HALF_UP);
                            float manualTemp = bigDecimal.floatValue();
                            settingInfoMap.put("manualTemp", manualTemp);
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING_24);
                            intent1.putExtra("data", manualTemp);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                            // 0x004C holds the shutdown time, the last setting. The chain ends
                            // with its post, and command stays at 36.
                            byte[] buf = modbusRtuMaster.readHoldingRegister(1, 0x004C);
                            int length = buf.length;
                            command = 36;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 36) {//关机时间
                        try {
                            int shutdownTime = MathUtils.getInteger(data_byte[3], data_byte[4]);
                            settingInfoMap.put("shutdownTime", shutdownTime);
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING_76);
                            intent1.putExtra("data", shutdownTime);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 40) {//写入关机时间
                        try {
                            // Second step of the settings write: the mode write has been answered,
                            // so the shutdown time from settingBean goes to 0x004C. The reply at
                            // 41 decides whether a manual temperature is written.
                            byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x004C, settingBean.getShutdownTime());
                            int length = buf.length;
                            command = 0x29;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 41) {//手动温度模式时写入手动温度
                        // This is the reply to the shutdown-time write from command 2000. In the
                        // manual temperature mode (not 1) the manual temperature is written to
                        // 0x0018 first and then followed by the 0x004E write. In the auto mode it
                        // goes straight to 0x004E.
                        try {
                            if (settingBean.getTempMode() != 1) {
                                // Bytes 0 and 1 of the float go to the second register and bytes 2
                                // and 3 to the first, the inverse of how float reads build
                                // reqData, so reading the registers back gives the same value.
                                byte[] bytes = IEEE754Utils.singleToBytes(settingBean.getManualTemp());
                                int[] datas = {
                                        MathUtils.getInteger(bytes[2], bytes[3]),
                                        MathUtils.getInteger(bytes[0], bytes[1])
                                };
                                byte[] buf = modbusRtuMaster.writeHoldingRegisters(1, 0x0018, 2, datas);
                                int length = buf.length;
                                command = 0x2A;
                                int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                                if (writeResult <= 0) {
                                    command = 0;
                                    return;
                                }
                            } else {
                                byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x004E, 0x37);//78
                                int length = buf.length;
                                command = 43;//0x2B
                                int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                                if (writeResult <= 0) {
                                    command = 0;
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 42) {
                        // Reply to the manual temperature write. Both the manual and the auto path
                        // meet in this same 0x004E write, which is answered at 43.
                        try {
                            byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x004E, 0x37);//78
                            int length = buf.length;
                            command = 43;//0x2B
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 43) {
                        // Last settings-write step: posts WRITE_DEVICE_SETTING_78 to report that
                        // the write finished, and command stays at 43.
                        try {
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_SETTING_78);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 51) {
                        try {
                            // Second half of a calibration point: its voltage values go to the
                            // matching registers, so index 1 writes 40 and 41. The reply at 52
                            // posts completion with data 0.
                            byte[] buf = modbusRtuMaster.writeHoldingRegisters(1, calWriteVoArray[calBean.getIndex() - 1], 2, calBean.getVoDatas());
                            int length = buf.length;
                            command = 0x34;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 52) {
                        // Completion of a pH and voltage point write, reported as
                        // COMMAND_WRITE_DEVICE_CAL with an integer 0 as data.
                        try {
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                            intent1.putExtra("data", 0);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 53) {
                        try {
                            // After the point index is accepted, the 0x004E write follows, and its
                            // reply at 54 leads to the slope read.
                            byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x004E, 0x0037);//78
                            int length = buf.length;
                            command = 54;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 54) {
                        try {
                            // The sleep runs inside onData itself, so this callback returns 1 s
                            // later, and only then is the slope read from 0x0032 and 0x0033.
                            ThreadUtils.sleep(1000L);
                            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, 0x0032, 2);
                            int length = buf.length;
                            command = 55;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 55) {
                        try {
                            byte[] reqData = {
                                    data_byte[5], data_byte[6], data_byte[3], data_byte[4]
                            };
                            // The slope is multiplied by 100 (a percentage) and rounded to four
                            // decimals.
                            float k = IEEE754Utils.bytesToSingle(reqData).multiply(BigDecimal.valueOf(100L)).setScale(4, RoundingMode.HALF_UP).floatValue();
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                            intent1.putExtra("data", k);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 56) {
                        try {
                            // DO finish: there is no slope read, so the result carries 0f as data.
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                            intent1.putExtra("data", 0f);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 61) {//重置校准数据
                        try {
                            // The reset reply carries nothing used; it only reports completion.
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING_RESET_CALLBACK);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 71) {//读取单点校准默认参数
                        try {
                            // The decimal count comes from the polled device's bean, so this step
                            // needs a bean for selectMac, which identification and a poll provide.
                            DeviceDataBean deviceDataBean = BaseUtils.usbDeviceDataMap.get(selectMac);
                            byte[] reqData = {
                                    data_byte[5], data_byte[6], data_byte[3], data_byte[4]
                            };
                            BigDecimal bigDecimal = IEEE754Utils.bytesToSingle(reqData);
                            // With a decimal count of 2, 4.0079 becomes 4.01.
                            float data = bigDecimal.setScale(deviceDataBean.getDecimalCount(), RoundingMode.HALF_UP).floatValue();
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_CAL_DEFAULT_CALLBACK);
                            intent1.putExtra("data", data);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 72) {
                        try {
                            // Reply to the calibration cancel write at 0x004D; it only reports
                            // completion.
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL_CANCEL_CALLBACK);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 73) {
                        try {
                            // Reply to the 0x003A voltage write; it reports completion without a
                            // data extra.
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 74) {
                        try {
                            // Reply to the calibration save write; it only reports completion.
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.main.BaseReceiver");
                            intent1.putExtra("command", BaseUtils.COMMAND_CAL_SAVE_CALLBACK);
                            EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 75) {
                        try {
                            // COND calibration second step: after the pH write, 0 goes to 0x0028,
                            // and the reply at 78 finishes the chain.
                            byte[] buf = modbusRtuMaster.writeSingleRegister(1, 0x0028, 0);//40
                            int length = buf.length;
                            command = 78;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 76) {
                        try {
                            // COND finish: once the 0x004E write is answered, the slope is read
                            // from 0x0034 and 0x0035.
                            byte[] buf = modbusRtuMaster.readHoldingRegisters(1, 0x0034, 2);//52
                            int length = buf.length;
                            command = 77;
                            int writeResult = WCHUARTManager.getInstance().syncWriteData(usbDevice, 0, buf, length, 2000);
                            if (writeResult <= 0) {
                                command = 0;
                                return;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (command == 77) {
                        byte[] reqData = {
                                data_byte[5], data_byte[6], data_byte[3], data_byte[4]
                        };
                        // Slope times 100 with four decimals, so 0.9876 becomes 98.76. It is also
                        // kept in settingInfoMap under slope.
                        float k = IEEE754Utils.bytesToSingle(reqData).multiply(BigDecimal.valueOf(100L)).setScale(4, RoundingMode.HALF_UP).floatValue();
                        settingInfoMap.put("slope", k);
                        Intent intent1 = new Intent();
                        intent1.setAction("android.intent.action.main.BaseReceiver");
                        intent1.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                        intent1.putExtra("data", k);
                        EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                    } else if (command == 78) {
                        // End of the COND point write; the result carries no data extra.
                        Intent intent1 = new Intent();
                        intent1.setAction("android.intent.action.main.BaseReceiver");
                        intent1.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL);
                        EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent1));
                    }
                }
            });
        } catch (Exception e) {
            // If registration fails, the message is printed and command is reset, so no reply is
            // expected.
            System.out.println(e.getMessage());
            command = 0;
        }
    }

    /**
     * Builds a name of the form "LS-" plus the type name, a hyphen and a two-digit number taken
     * from num, skipping names already in the database. With type name X, num at 1 and LS-X-01
     * taken, it returns LS-X-02 and leaves num at 3. Because num is shared across types, a new
     * type Y device then starts at LS-Y-03. Once num reaches 100 it returns the bare prefix LS-X-
     * every time.
     */
    private String getAutoName(DeviceType deviceType) {
        String onlyMark = nameTitle + deviceType.getName() + "-";
        while (num < 100) {
            int fixedNumber = num;
            StringBuilder builder = new StringBuilder();
            // Numbers below 10 get a leading zero, so 7 becomes 07 while 12 stays 12.
            if (fixedNumber < 10) {
                builder.append("0");
            }
            builder.append(fixedNumber);
            String fullName = onlyMark + builder;
            DeviceModel model = deviceDao.findByName(fullName);
            if (model == null) {
                ++num;
                return fullName;
            } else {
                ++num;
            }
        }
        return onlyMark;
    }

    //定时任务
    private final TimerTask timeoutTask = new TimerTask() {
        // Runs on the Timer's own thread. Message 1 checks for a device gone silent, and then 10
        // or 11 either polls or just reports to the callback. All of these are handled on the main
        // thread through handler.
        @Override
        public void run() {
            handler.sendEmptyMessage(1);
            tempAutoSaveTime += TASK_TIME;
            // autoSaveTime is in seconds. Because the counter advances 1990 per tick, a save
            // happens on the first tick at or past the interval.
            if (tempAutoSaveTime >= BaseUtils.autoSaveTime * 1000) {
                tempAutoSaveTime = 0;
                List<DeviceModel> deviceModels = deviceDao.findList();
                if (deviceModels != null && deviceModels.size() > 0) {
                    // Saves one row per stored device whose bean has cached readings and was
                    // updated within the last 60 s, with way set to 2. The saved values are the
                    // bean's current data and temperature, not the cache entries.
                    for (DeviceModel model : deviceModels) {
                        DeviceDataBean bean = BaseUtils.usbDeviceDataMap.get(model.getMac());
                        if (bean != null && bean.getCacheList() != null && !bean.getCacheList().isEmpty() && System.currentTimeMillis() - bean.getUpdateTime() <= 60000) {
                            DeviceDataModel createModel = new DeviceDataModel();
                            createModel.setTemperature(bean.getTemperature());
                            createModel.setData(bean.getData());
                            createModel.setAddTime(System.currentTimeMillis());
                            // Whole days since the epoch: an addTime of 172800000 ms gives day 2.
                            createModel.setDayTime(createModel.getAddTime() / (24 * 60 * 60 * 1000L));
                            createModel.setName(model.getName());
                            createModel.setMac(model.getMac());
                            createModel.setType(model.getType());
                            createModel.setWay(2);
                            deviceDataDao.create(createModel);
                        }
                    }
                }
            }
            // Polling starts only after identification has set serialModel to 1; before that, each
            // tick just sends message 11.
            if (Common.serialModel == 1) {
                handler.sendEmptyMessage(10);
            } else {
                handler.sendEmptyMessage(11);
            }
        }
    };

    /**
     * Handler() binds to the looper of the thread that builds the service, which is the main
     * thread, so work posted here from the timer or the USB callback runs there.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                //十秒钟没有更新数据就通知刷新
                if (System.currentTimeMillis() - lastUpdateTime > BaseUtils.OUTLINE_TIME && lastUpdateTime > 0) {
                    lastUpdateTime = 0;
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.main.BaseReceiver");
                    intent.putExtra("command", BaseUtils.COMMAND_UPDATE_DATA);
                    EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.TaskService.CommandReceiver", intent));
                }
            } else if (msg.what == 10) {
                //询问
                try {
                    // The tick was queued on the timer's thread; a screen may have taken the
                    // request slot for its own chain (serialModel 2) since then.
                    if (Common.serialModel == 1) {
                        // readDeviceData sets command to 11 and writes from the main thread,
                        // replacing any code still pending from an earlier reply.
                        readDeviceData();
                    }
                } catch (ModbusError e) {
                    throw new RuntimeException(e);
                }
            } else if (msg.what == 11) {
                //回调
                if (callback != null) {
                    // onReadFinish(true) goes out on every tick while not polling, when
                    // identification ends, and after each poll reply that finds a bean.
                    callback.onReadFinish(true);
                }
            }
        }
    };

}
