/*
 * Runs the wired USB-serial screen: it binds UsbService and, once the binder arrives, runs open()
 * on a single worker thread to pick the first enumerated USB serial device, open it at 9600 baud
 * and start reading through the service. State is shared through static fields in Common (open
 * flag, current mac, serial mode, selected device) and BaseUtils.usbDeviceDataMap, which
 * reloadDeviceData and the save button read. The list shows only the stored device whose mac
 * equals Common.tempMac, refreshed on resume, after a manual save and whenever the service reports
 * a finished read. Reattach intents and permission grants queue open() again, a detach switches to
 * BluetoothMainActivity, and onDestroy stops the worker before disconnecting every port and
 * closing the manager.
 */
package com.ot.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.base.error.SerialErrorType;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.base.ThreadUtils;
import com.ot.apapter.BaseRecyclerViewAdapter;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.ConnectWay;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.LogUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.ToastUtils;
import com.ot.wired.R;
import com.ot.wired.activity.DeviceInfoActivity;
import com.ot.wired.adapter.WiredDeviceAdapter;
import com.ot.wired.listener.ServiceCallback;
import com.ot.wired.service.UsbService;
import com.ot.wired.utils.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implements ServiceCallback so UsbService, given this activity in onServiceConnected, can report
 * finished reads through onReadFinish.
 */
public class WiredMainActivity extends BaseActivity implements ServiceCallback {
    private final String TAG = getClass().getSimpleName();

    private final static String ACTION_USB = UsbManager.ACTION_USB_DEVICE_ATTACHED;
    /**
     * The adapter is built around this same list object, so reloadDeviceData clears and refills it
     * in place and then notifies the adapter.
     */
    private final List<DeviceModel> deviceList = Collections.synchronizedList(new ArrayList<DeviceModel>());
    private WiredDeviceAdapter deviceAdapter;

    private DeviceDao deviceDao;
    private DeviceDataDao deviceDataDao;

    private ImageButton settingButton, saveButton, recordButton;
    private UsbService usbService;
    /**
     * Guards unbindService in onDestroy, which must only be called after a successful bind.
     */
    private boolean isBound = false;
    /**
     * open() sleeps about 2.5 s, so its callers run it here, off the main thread and one at a
     * time.
     */
    private final ExecutorService openExecutor = Executors.newSingleThreadExecutor();
    /**
     * One Runnable is reused for every request to open; because the executor has one thread,
     * repeated submissions run back to back, and later ones return early at the isConnected check
     * once the port is open.
     */
    private final Runnable openTask = new Runnable() {
        @Override
        public void run() {
            open();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("MainActivity", "Service connected");
            UsbService.UsbBinder binder = (UsbService.UsbBinder) service;
            usbService = binder.getService();
            // Registering the callback here is what routes the service's read-finished events to
            // onReadFinish.
            binder.setCallback(WiredMainActivity.this);

            isBound = true;
            // open() dereferences usbService, so the first open is queued only after the field
            // above is set, never from onCreate.
            openExecutor.execute(openTask);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("MainActivity", "Service disconnected");
            isBound = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wired_activity_main);
        // Global flag read elsewhere to tell wired mode from other connection modes.
        BaseUtils.connectWay = ConnectWay.WIFRED;

        // Clears the selected device, mac and mode left from an earlier session so open() and
        // reloadDeviceData start from nothing.
        resetCommonData();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sp_dj = getSharedPreferences("sp_dj", MODE_PRIVATE);
        // Fallbacks when a key was never saved: unit 1, language 1, two decimals, auto-save 5 and
        // collect mode 1.
        TemperatureUtils.tempUnit = sp_dj.getInt("key_temp_unit", 1);
        BaseUtils.language = sp_dj.getInt("key_language", 1);
        BaseUtils.dataDecimal = sp_dj.getInt("key_data_decimal", 2);
        BaseUtils.autoSaveTime = sp_dj.getInt(BaseUtils.KEY_AUTO_SAVE_TIME, 5);
        BaseUtils.dataCollecMode = sp_dj.getInt("key_data_collect_mode", 1);
        deviceDao = new DeviceDao(this);
        deviceDataDao = new DeviceDataDao(this);

        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        RecyclerView deviceView = findViewById(R.id.rv_device);
        deviceView.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new WiredDeviceAdapter(this, deviceList);
        deviceView.setAdapter(deviceAdapter);

        saveButton = findViewById(com.ot.ilet.rs.R.id.ib_save);
        recordButton = findViewById(R.id.ib_record);
        settingButton = findViewById(R.id.ib_setting);

        Intent serviceIntent = new Intent(this, UsbService.class);
        // Binding is asynchronous; nothing that needs usbService may run until onServiceConnected
        // fires.
        bindService(serviceIntent, connection, BIND_AUTO_CREATE);

        // 支持USB-Host功能
        if (!UsbFeatureSupported()) {
            // 不支持则给出提示，并退出应用
            ToastUtils.showToast(this, "系统不支持USB Host功能");
            // Ends the whole process rather than finishing only this activity.
            System.exit(0);
            return;
        }

        // USB插入、移除监听; init registers the library's receiver again after an earlier wired
        // screen's onDestroy closed the manager.
        WCHUARTManager.getInstance().init(getApplication());
        // Installs the attach, detach and permission listener on the library singleton; its
        // callbacks refer back to this activity.
        monitorUSBState();


        //点击列表回调
        deviceAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                Log.i(TAG, "MainActivity onItemClick");
                // Debounces rapid taps so only one DeviceInfoActivity is started.
                if (ClickUtils.isFastClick()) {
                    return;
                }
                // pos indexes deviceList, which reloadDeviceData leaves holding at most one
                // device.
                DeviceModel model = deviceList.get(pos);
                Intent intent = new Intent(WiredMainActivity.this, DeviceInfoActivity.class);
                intent.putExtra("mac", model.getMac());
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

        // Stops TaskService so it does not keep running while this wired screen is active.
        stopService(new Intent(this, TaskService.class));
    }

    //当重新插拔设备的时候，匹配一下
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "MainActivity onNewIntent");
        String action = intent.getAction();
        Log.i(TAG, "action -- " + action);

        // Only a USB attach intent resets the shared state and queues open(); any other action is
        // logged and ignored.
        if (ACTION_USB.equals(action)) {
            resetCommonData();
            openExecutor.execute(openTask);
        }
    }

    /**
     * Resetting tempMac to an empty string makes reloadDeviceData show an empty list until a
     * device mac is set again.
     */
    private void resetCommonData() {
        Common.isOpen = false;
        Common.tempMac = "";
        Common.serialModel = 0;
        Common.selectUsbDevice = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadDeviceData();
        // Any positive serial mode is brought back to 1 on resume, while 0 stays 0.
        if (Common.serialModel > 0) {
            Common.serialModel = 1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
        // An open() still on its worker is ended first (its sleeps return at once), so the port it
        // opens is closed below too.
        openExecutor.shutdownNow();
        try {
            // Waits at most 3 s; if open() is still running after that, teardown carries on
            // regardless.
            openExecutor.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        closeAll();
        // The manager is closed only after closeAll, since closeAll still needs it to enumerate
        // and disconnect ports.
        WCHUARTManager.getInstance().close(getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == settingButton) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (v == saveButton) {
            Toast.makeText(this, R.string.tip_manual_save_data, Toast.LENGTH_SHORT).show();


            // Manual save: each listed device is stored only when its cached reading is fresh, has
            // status 1 and a positive battle value.
            for (DeviceModel model : deviceList) {
                DeviceDataBean dataBean = BaseUtils.usbDeviceDataMap.get(model.getMac());
                // Freshness window is 5000 ms: a reading updated 3000 ms ago is saved, one updated
                // 6000 ms ago is skipped.
                if (dataBean != null && (System.currentTimeMillis() - dataBean.getUpdateTime() <= 1000L * 5)) {
                    if (dataBean.getStatus() == 1 && dataBean.getBattle() > 0) {
                        // Marks the cached reading as saved before its row is written.
                        dataBean.setSaveTag((byte) 1);

                        DeviceDataModel ddm = new DeviceDataModel();
                        ddm.setTemperature(dataBean.getTemperature());
                        ddm.setData(dataBean.getData());
                        ddm.setAddTime(System.currentTimeMillis());
                        // Whole days since the epoch in UTC, for example 172,800,000 ms divided by
                        // 86,400,000 gives day 2.
                        ddm.setDayTime(ddm.getAddTime() / (24 * 60 * 60 * 1000));
                        ddm.setName(model.getName());
                        ddm.setMac(model.getMac());
                        ddm.setType(model.getType());
                        // Way 1 is written for every row saved from this screen.
                        ddm.setWay(1);

                        deviceDataDao.create(ddm);
                    }
                }
            }
            // Re-reads the list so the adapter redraws with the updated cache.
            reloadDeviceData();

        } else if (v == recordButton) {
            Intent intent = new Intent(this, DataRecordActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onReadFinish(boolean isFl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    reloadDeviceData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    //更新设备列表
    private void reloadDeviceData() {
        // Reads all stored devices, then keeps only the first one whose mac matches
        // Common.tempMac; an empty tempMac or a null result leaves the list empty.
        try {
            List<DeviceModel> tempList = deviceDao.findAllList();
            deviceList.clear();

            // isEmpty on tempMac needs it non-null, which resetCommonData ensures by setting it to
            // an empty string.
            if (tempList != null && !Common.tempMac.isEmpty()) {
                for (DeviceModel model : tempList) {
                    if (model.getMac().equals(Common.tempMac)) {
                        deviceList.add(model);
                        // 初始化内存缓存数据
                        DeviceDataBean bean = BaseUtils.usbDeviceDataMap.get(model.getMac());
                        if (bean == null) {
                            // Seeds the in-memory cache with a fresh bean built from the stored
                            // type, mode and hold, so the save button and adapter find an entry
                            // for this mac; an existing bean is kept.
                            BaseUtils.usbDeviceDataMap.put(model.getMac(), new DeviceDataBean(model.getMac(), model.getType(), model.getMode(), model.getHold()));
                        }
                        // Stops at the first match, so a mac stored twice is listed once.
                        break;
                    }
                }
            }

            // Any exception is swallowed, which can leave the list cleared without this notify
            // having run.
            deviceAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * 支持USB Host功能
     */
    public boolean UsbFeatureSupported() {
        boolean supported;
        supported = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        return supported;
    }


    /**
     * Runs on openExecutor's worker and sleeps 500 ms first, plus another 2000 ms after a
     * successful config, so a full open takes about 2.5 s. It needs usbService, which is set only
     * once the service is bound.
     */
    private void open() {
        // 延迟500毫秒
        ThreadUtils.sleep(500);

        List<UsbDevice> devices;
        try {
            // Only the first enumerated device is used; it is stored in Common so later steps and
            // other screens share it.
            devices = WCHUARTManager.getInstance().enumDevice();
            if (!devices.isEmpty()) {
                Common.selectUsbDevice = devices.get(0);
            }
        } catch (Exception e) {
            // An enumeration failure is rethrown unchecked, which ends this run of open() on the
            // worker.
            throw new RuntimeException(e);
        }

        if (devices.isEmpty()) {
            LogUtils.i(TAG, "no matched devices");
            return;
        }

        // Returning here when the port is already open lets queued duplicate tasks pass without
        // reopening it.
        if (WCHUARTManager.getInstance().isConnected(Common.selectUsbDevice)) {
            LogUtils.i(TAG, "当前设备已经打开");
            return;
        }


        try {
            boolean opened = WCHUARTManager.getInstance().openDevice(Common.selectUsbDevice);
            LogUtils.i(TAG, " ----------- opened = " + opened);

            if (opened) {
                //注册设备Modem监听器
                registerModemStatusCallback(Common.selectUsbDevice);
                //注册数据接收监听器
                usbService.registerDataCallback(Common.selectUsbDevice);
                // Sets 9600 baud; readDevice is reached only if this returns true.
                boolean configured = WCHUARTManager.getInstance().setSerialParameter(Common.selectUsbDevice, 0, 9600, 8, 1, 0, false);
                LogUtils.i(TAG, " ----------- configured = " + configured);

                if (configured) {
                    LogUtils.i(TAG, "Config successfully");
                    // Waits 2000 ms after configuring before asking the service to start reading.
                    ThreadUtils.sleep(2000);
                    usbService.readDevice();
                } else {
                    LogUtils.i(TAG, "Config failed!");
                }
            } else {
                LogUtils.i(TAG, "打开失败");
            }
        } catch (ChipException e) {
            LogUtils.i(TAG, e.getMessage());
        } catch (NoPermissionException e) {
            LogUtils.i(TAG, "没有权限打开该设备");
            // The permission request is asynchronous; usbDevicePermission runs open() again once
            // it is granted.
            requestPermission(Common.selectUsbDevice);
        } catch (UartLibException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the system permission request; any failure is only logged, so open() is not retried in
     * that case.
     */
    private void requestPermission(UsbDevice usbDevice) {
        try {
            WCHUARTManager.getInstance().requestPermission(this, usbDevice);
        } catch (Exception e) {
            LogUtils.i(TAG, e.getMessage());
        }
    }

    //USB插入，移除的监听
    private void monitorUSBState() {
        LogUtils.i(TAG, "monitorUSBState");
        WCHUARTManager.getInstance().setUsbStateListener(new IUsbStateChange() {
            @Override
            public void usbDeviceDetach(UsbDevice usbDevice) {
                LogUtils.i(TAG, "IUsbStateChange usbDeviceDetach 设备移除： " + usbDevice);
                Intent intent = new Intent(WiredMainActivity.this, BluetoothMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void usbDeviceAttach(UsbDevice usbDevice) {
                LogUtils.i(TAG, "IUsbStateChange usbDeviceAttach 设备插入： " + usbDevice);

            }

            @Override
            public void usbDevicePermission(UsbDevice usbDevice, boolean permission) {
                LogUtils.i(TAG, "IUsbStateChange usbDevicePermission 请求打开设备权限结果： " + usbDevice + ",result=" + permission);
                if (permission) {
                    // A granted permission queues open() again on the worker; a denial leaves the
                    // port closed.
                    openExecutor.execute(openTask);
                }
            }
        });

    }

    /**
     * Disconnects every enumerated device that is connected, not only the selected one; the first
     * exception stops the loop and is printed.
     */
    void closeAll() {
        try {
            List<UsbDevice> devices = WCHUARTManager.getInstance().enumDevice();
            for (UsbDevice usbDevice : devices) {
                if (WCHUARTManager.getInstance().isConnected(usbDevice)) {
                    WCHUARTManager.getInstance().disconnect(usbDevice);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Status changes are logged on the UI thread; each error callback asks the library for that
     * error type's count on this port and logs it, failures only printed.
     */
    private void registerModemStatusCallback(UsbDevice usbDevice) {
        try {
            // The callbacks capture usbDevice so each error count is queried for the same device
            // they were registered on.
            WCHUARTManager.getInstance().registerModemStatusCallback(usbDevice, new IModemStatus() {
                @Override
                public void onStatusChanged(int serialNumber,
                boolean isDCDRaised, boolean isDSRRaised,
                boolean isCTSRaised, boolean isRINGRaised) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.i(TAG, "registerModemStatusCallback onOverrunError: serialNumber=" + serialNumber + ",isDCDRaised=" + isDCDRaised + ",isDSRRaised=" + isDSRRaised + ",isCTSRaised=" + isCTSRaised + ",isRINGRaised=" + isRINGRaised);
                        }
                    });
                }

                @Override
                public void onOverrunError(int serialNumber) {
                    try {
                        int count = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.OVERRUN);
                        LogUtils.i(TAG, "registerModemStatusCallback onOverrunError: serialNumber=" + serialNumber + ",count=" + count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onParityError(int serialNumber) {
                    try {
                        int count = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.PARITY);
                        LogUtils.i(TAG, "registerModemStatusCallback onParityError: serialNumber=" + serialNumber + ",count=" + count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFrameError(int serialNumber) {
                    try {
                        int count = WCHUARTManager.getInstance().querySerialErrorCount(usbDevice, serialNumber, SerialErrorType.FRAME);
                        LogUtils.i(TAG, "registerModemStatusCallback onFrameError: serialNumber=" + serialNumber + ",count=" + count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
