/*
 * Runs a long-lived background service that keeps a BLE scan going and turns advertising packets
 * from known devices into live readings, online/offline status and saved history. Scan callbacks
 * write readings into the shared deviceDataMap and record a last-seen time per MAC in
 * deviceUpdateMap. A one-second Timer task posts to the main-thread Handler, which marks devices
 * offline once they have been silent too long, or else adds a display cache entry for them. In
 * continuous collection mode the same task also writes the newest reading of each recently updated
 * device to the database. UI refreshes go out as CommonMessageEvent posts on EventBus, and scan
 * restarts come in as ToServiceMessageEvent.
 */
package com.ot.bluetooth.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.gw.util.android.base.MathUtils;
import com.gw.util.android.ble.BleDataBean;
import com.gw.util.android.ble.BleParseUtils;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.event.ToServiceMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.ByteUtils;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Created on the main thread, so the no-argument Handler below runs there, while timeoutTask runs
 * on the Timer's own thread.
 */
public class TaskService extends Service {
    private static final String TAG = "Tag_TaskService";

    /**
     * 后台任务执行时间间隔(ms)--每1秒检查一次
     */
    public static final long TASK_TIME = 1000;
    /**
     * Started in onCreate and cancelled in onDestroy; a cancelled Timer cannot be scheduled again.
     */
    private final Timer timeoutTimer = new Timer();
    /**
     * 缓存临时自动保存时间
     */
    private long tempAutoSaveTime = 0;

    /**
     * 后台任务
     */
    private final TimerTask timeoutTask = new TimerTask() {
        // Runs every TASK_TIME ms on the Timer thread; tempAutoSaveTime is touched only here, so
        // it needs no locking.
        @Override
        public void run() {
            //检查设备在线状态
            handler.sendEmptyMessage(1);

            //检查自动保存数据
            tempAutoSaveTime += TASK_TIME;
            // Acts as a tick counter: with autoSaveTime = 5, the threshold is 5000 ms, so a save
            // happens on every fifth one-second tick and the counter then restarts at 0.
            if (tempAutoSaveTime >= BaseUtils.autoSaveTime * 1000L) {
                tempAutoSaveTime = 0;

                // In any other collection mode the counter still advances and resets, but nothing
                // is written.
                if (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_CONT) {
                    List<DeviceModel> deviceList = deviceDao.findList();
                    if (deviceList != null && !deviceList.isEmpty()) {
                        for (DeviceModel deviceModel : deviceList) {
                            DeviceDataBean deviceDataBean = deviceDataMap.get(deviceModel.getMac());
                            // A row is written only for a device with a non-empty cache that was
                            // updated within the last 60 s, so a device that has gone quiet stops
                            // adding rows.
                            if (deviceDataBean != null && deviceDataBean.getCacheList() != null
                                    && !deviceDataBean.getCacheList().isEmpty()
                                    && (System.currentTimeMillis() - deviceDataBean.getUpdateTime()) <= 60 * 1000) {
                                DeviceDataModel deviceDataModel = new DeviceDataModel();
                                deviceDataModel.setTemperature(deviceDataBean.getTemperature());
                                deviceDataModel.setDecimalCount(deviceDataBean.getDecimalCount());
                                deviceDataModel.setData(deviceDataBean.getData());
                                deviceDataModel.setAddTime(System.currentTimeMillis());
                                // Whole days since the epoch in UTC: an addTime of 172,800,000 ms
                                // gives dayTime 2.
                                deviceDataModel.setDayTime(deviceDataModel.getAddTime() / (24 * 3600000L));
                                deviceDataModel.setName(deviceModel.getName());
                                deviceDataModel.setMac(deviceModel.getMac());
                                deviceDataModel.setType(deviceModel.getType());
                                // Way 2 marks rows written by this periodic save.
                                deviceDataModel.setWay(2);
                                deviceDataDao.create(deviceDataModel);
                            }
                        }
                    }
                }
            }
        }
    };

    private DeviceDao deviceDao;
    private DeviceDataDao deviceDataDao;

    /**
     * 扫描定时
     */
    public static final int SCAN_TIME = 0;
    /**
     * Public, static and keyed by MAC; scan results for a MAC with no entry here are dropped, and
     * this service never adds entries. Hashtable makes each single call synchronized for the Timer
     * thread and the main thread.
     */
    public static Map<String, DeviceDataBean> deviceDataMap = new Hashtable<>();
    /**
     * 缓存设备更新时间
     */
    private final Map<String, Long> deviceUpdateMap = new Hashtable<>();

    /**
     * what == 1 is the per-second status check sent by timeoutTask.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Set<String> macSet = deviceUpdateMap.keySet();
                Set<String> macSet2 = new HashSet<>();
                // Iterates over a copy, because offline devices are removed from deviceUpdateMap
                // inside the loop and Hashtable's key-set iterator is fail-fast.
                macSet2.addAll(macSet);

                for (String mac : macSet2) {
                    Long deviceUpdateTime = deviceUpdateMap.get(mac);

                    if (deviceUpdateTime == null) {
                        continue;
                    }

                    // A device silent for longer than OUTLINE_TIME goes offline; an entry whose
                    // time is zero or negative matches neither branch and is left alone.
                    if (System.currentTimeMillis() - deviceUpdateTime > BaseUtils.OUTLINE_TIME && deviceUpdateTime > 0) {
                        // Removing the MAC means the offline event and database write happen once,
                        // not on every later tick; the next advertisement puts it back.
                        deviceUpdateMap.remove(mac);

                        // 设备掉线
                        Intent gotoIntent = new Intent();
                        gotoIntent.setAction("android.intent.action.main.BaseReceiver");
                        gotoIntent.putExtra("command", BaseUtils.COMMAND_UPDATE_DATA);
                        gotoIntent.putExtra("mac", mac);
                        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", gotoIntent));

                        //设备状态
                        DeviceModel deviceModel = deviceDao.findByMac(mac);
                        if (deviceModel != null) {
                            deviceModel.setOnline(0);
                            deviceDao.update(deviceModel);
                        }
                    } else if (System.currentTimeMillis() - deviceUpdateTime <= BaseUtils.OUTLINE_TIME) {
                        //缓存
                        DeviceDataBean deviceDataBean = deviceDataMap.get(mac);
                        if (deviceDataBean == null) {
                            continue;
                        }
                        // Each tick adds one display cache entry per online device, even when no
                        // new packet arrived in that second.
                        deviceDataBean.addShowCache(System.currentTimeMillis());

                        //刷新显示
                        Intent gotoIntent = new Intent();
                        gotoIntent.setAction("android.intent.action.main.BaseReceiver");
                        gotoIntent.putExtra("command", BaseUtils.COMMAND_UPDATE_DATA_SHOW);
                        gotoIntent.putExtra("mac", mac);
                        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", gotoIntent));
                    }
                }
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "TaskService onCreate...");

        deviceDao = new DeviceDao(this);
        deviceDataDao = new DeviceDataDao(this);

        //EventBus
        EventBus.getDefault().register(this);

        //本地蓝牙初始化
        BleManager.getInstance().init(getApplication());
        // Configures the FastBle singleton before the first scan: logging on, one reconnect
        // attempt after 5000 ms, and a 3 s operation timeout.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setOperateTimeout(3 * 1000);
        //启动前台搜索
        startScan();

        //启动时间任务
        timeoutTimer.schedule(timeoutTask, TASK_TIME, TASK_TIME);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "TaskService onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // starts scanning and the timer again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "TaskService onDestroy()");
        //蓝牙
        BleManager.getInstance().cancelScan();

        //timer
        timeoutTimer.cancel();

        //eventBus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "TaskService onBind()");
        // Returning null means clients cannot bind; everything goes through EventBus.
        return null;
    }

    private void setScanRule() {
        // Throws IllegalArgumentException if the configured UUID string is malformed, before any
        // scan starts.
        UUID[] serviceUuids = {UUID.fromString(BaseUtils.bleSearchServiceUuidString)};

        BleScanRuleConfig scanRuleConfig;
        // In test mode no service UUID filter is applied, so every advertiser is reported, but
        // only MACs already in deviceDataMap are processed.
        if (!BaseUtils.isTest) {
            scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setServiceUuids(serviceUuids)      // 只扫描指定的服务的设备
                    .setAutoConnect(false)      // 连接时的autoConnect参数
                    .setScanTimeOut(0)              // 扫描超时时间
                    .build();
        } else {
            scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setAutoConnect(false)      // 连接时的autoConnect参数
                    .setScanTimeOut(0)              // 扫描超时时间
                    .build();
        }

        //扫描规则
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    private void startScan() {
        Log.i(TAG, "startScan()");

        setScanRule();

        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.i(TAG, "onScanStarted=" + success);
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
                // The raw advertisement bytes are the only data source; the service never connects
                // to read values.
                byte[] scanRecord = bleDevice.getScanRecord();
                String mac = bleDevice.getMac();

                DeviceDataBean deviceDataBean = deviceDataMap.get(mac);
                if (deviceDataBean == null) {
                    return;
                }

                // Only the record with type 0xff is used, and only when its length is exactly 23.
                Map<Byte, BleDataBean> manufacturerDataMap = BleParseUtils.getSpecificData(scanRecord);
                if (manufacturerDataMap == null) {
                    return;
                }

                BleDataBean bleDataBean = manufacturerDataMap.get((byte) 0xff);
                if (bleDataBean == null || bleDataBean.getLength() != 23) {
                    return;
                }
                byte[] manufacturerData = bleDataBean.getDatas();
                // Byte 6 selects the handling: 2 carries a full measurement, 1 marks the
                // connection-data state, and any other value is ignored without touching the
                // last-seen time.
                byte updateStatus = manufacturerData[6];
                long updateTime = System.currentTimeMillis();

                if (updateStatus == 2) {
                    // Refreshing the last-seen time is what keeps the Handler from marking this
                    // device offline.
                    deviceUpdateMap.put(mac, (System.currentTimeMillis()));

                    //更新状态
                    byte battle = manufacturerData[7];
                    double data = ByteUtils.getFloat(new byte[]{
                            manufacturerData[8], manufacturerData[9], manufacturerData[10], manufacturerData[11]});
                    // The integer is divided by 10 for one decimal place, so a raw value of 253
                    // gives 25.3; readings above 500 are replaced by 25.
                    double temperature = (double) MathUtils.getInteger(manufacturerData[13], manufacturerData[12]) / 10;
                    if (temperature > 500) {
                        temperature = 25;
                    }
                    // Type 3 devices have their value clamped to the range 0.01 to 999999, so
                    // 0.002 becomes 0.01.
                    if (deviceDataBean.getType() == 3) {
                        if (data > 999999) {
                            data = 999999;
                        } else if (data < 0.01) {
                            data = 0.01;
                        }
                    }

                    //更新状态
                    deviceDataBean.setDecimalCount(MathUtils.getInteger(manufacturerData[14]) % 8);
                    // The shown value is frozen in single mode once ready is 1 and in continuous
                    // mode while hold is non-zero; the status fields below and the cache entry are
                    // updated in both cases.
                    if ((BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_SINGLE && deviceDataBean.getReady() != 1)
                            || (BaseUtils.dataCollecMode == BaseUtils.DATA_COLLECT_MODE_CONT && deviceDataBean.getHold() == 0)) {
                        deviceDataBean.setData(data);
                        deviceDataBean.setTemperature(temperature);
                    }
                    // Byte 15 is read by parity: an odd value gives tempStatus 0 and an even value
                    // gives 1. Byte 14 above is taken mod 8, so 10 gives decimalCount 2.
                    deviceDataBean.setTempStatus((byte) (MathUtils.getInteger(manufacturerData[15]) % 2 == 1 ? 0 : 1));
                    deviceDataBean.setDataType((byte) 0);
                    deviceDataBean.setBattle(battle);
                    deviceDataBean.setSignalTag((byte) 1);
                    deviceDataBean.setUpdateTime(updateTime);

                    //缓存
                    deviceDataBean.addCache(updateTime, data, temperature, 2);

                    //在线
                    final DeviceModel deviceModel = deviceDao.findByMac(mac);
                    // Database writes are throttled to one per 8 s per device, unless its stored
                    // updateTime is still 0. onlineTime is stamped only on the change from offline
                    // to online.
                    if (deviceModel != null
                            && (deviceModel.getUpdateTime() == 0 || System.currentTimeMillis() - deviceModel.getUpdateTime() >= 8 * 1000)) {
                        deviceModel.setUpdateTime(updateTime);
                        if (deviceModel.getOnline() == 0) {
                            //判断为重新上线
                            deviceModel.setOnlineTime(System.currentTimeMillis());
                        }
                        deviceModel.setOnline(1);
                        deviceDao.update(deviceModel);
                    }

                    //刷新显示
                    Intent gotoIntent = new Intent();
                    gotoIntent.setAction("android.intent.action.main.BaseReceiver");
                    gotoIntent.putExtra("command", BaseUtils.COMMAND_UPDATE_DATA);
                    gotoIntent.putExtra("mac", mac);
                    EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", gotoIntent));
                } else if (updateStatus == 1) {
                    // This branch changes only the signal tag, data type and timestamps; the
                    // stored value and temperature stay as they are.
                    deviceUpdateMap.put(mac, (System.currentTimeMillis()));

                    deviceDataBean.setSignalTag((byte) 1);
                    deviceDataBean.setDataType((byte) 1);
                    deviceDataBean.setUpdateTime(updateTime);

                    //刷新显示
                    Intent gotoIntent = new Intent();
                    gotoIntent.setAction("android.intent.action.main.BaseReceiver");
                    gotoIntent.putExtra("command", BaseUtils.COMMAND_UPDATE_CONNECT_DATA);
                    gotoIntent.putExtra("mac", mac);
                    EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", gotoIntent));

                    //在线
                    final DeviceModel deviceModel = deviceDao.findByMac(mac);
                    if (deviceModel != null
                            && (deviceModel.getUpdateTime() == 0 || System.currentTimeMillis() - deviceModel.getUpdateTime() >= 8 * 1000)) {
                        deviceModel.setUpdateTime(updateTime);
                        if (deviceModel.getOnline() == 0) {
                            //判断为重新上线
                            deviceModel.setOnlineTime(System.currentTimeMillis());
                        }
                        deviceModel.setOnline(1);
                        deviceDao.update(deviceModel);
                    }
                }
            }

            @Override
            public void onScanning(BleDevice result) {
                Log.i(TAG, "onScanning=" + result);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.i(TAG, "onScanFinished=");

                // Keeps scanning without gaps by restarting 500 ms after each finished scan,
                // except while BaseUtils.connecting is set; a COMMAND_START_SCAN event is then
                // needed to resume.
                if (!BaseUtils.connecting) {
                    handler.postDelayed(() -> startScan(), 500);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ToServiceMessageEvent messageEvent) {
        Intent receiverIntent = messageEvent.getIntent();

        if (messageEvent.getCmd().equals("android.intent.action.TaskService.CommandReceiver")) {
            int command = receiverIntent.getIntExtra("command", 0);
            Log.i(TAG, "TaskService onReceive command=" + command);

            if (command == BaseUtils.COMMAND_START_SCAN) {
                // Checking the scan state prevents a second scan from being started on top of one
                // already running.
                if (BleManager.getInstance().getScanSate() != BleScanState.STATE_SCANNING) {
                    //未在扫描时重新扫描
                    startScan();
                }
            }
        }
    }
}
