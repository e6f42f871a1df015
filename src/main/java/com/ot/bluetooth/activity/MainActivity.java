/*
 * Main screen for Bluetooth devices. It loads the saved devices from DeviceDao into a list that
 * DeviceAdapter displays, and makes sure TaskService's shared deviceDataMap has an entry for each
 * saved device. On every resume, if permissions are granted, Bluetooth is on and (below Android
 * 12) GPS is on, it starts TaskService and posts a start-scan command over EventBus. Tapping the
 * footer runs the same checks before opening ScanActivity, and tapping an item opens
 * DeviceInfoActivity for that device's mac. The save button writes recent readings through
 * DeviceDataDao, and EventBus update commands trigger a reload.
 */
package com.ot.bluetooth.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.gw.util.android.android.ClickUtils;
import com.ot.activity.DataRecordActivity;
import com.ot.activity.SettingActivity;
import com.ot.apapter.BaseRecyclerViewAdapter;
import com.ot.bluetooth.adapter.DeviceAdapter;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.event.ToServiceMessageEvent;
import com.ot.common.utils.BaseUtil;
import com.ot.common.utils.ConnectWay;
import com.ot.ilet.rs.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends BaseActivity {
    private static final String TAG = "TAG_MIAN";

    private DeviceDao deviceDao;
    private DeviceAdapter deviceAdapter;
    /**
     * The same list object is passed to DeviceAdapter, and reloadDeviceData clears and refills it
     * in place instead of assigning a new list.
     */
    private List<DeviceModel> deviceList = Collections.synchronizedList(new ArrayList<DeviceModel>());
    private RecyclerView deviceRecyclerView;

    private ImageButton settingButton, saveButton, recordButton;
    private DeviceDataDao deviceDataDao;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this screen's permission
     * request.
     */
    private static final int PERMISSIONS_REQUEST_ALL = 0x10;
    /**
     * Filled at the end of onCreate according to SDK level; checkPermission and the permission
     * request both read it.
     */
    private List<String> mPermissionList = new ArrayList<>();
    public static final int REQUEST_CODE_OPEN_GPS = 0x02;
    private BluetoothListenerReceiver receiver;
    /**
     * Builders and dialogs are cached in fields so each dialog is configured once; gpsDialog is
     * kept so a visible GPS dialog is not shown a second time.
     */
    AlertDialog.Builder mDialogBuilder;
    AlertDialog.Builder mDialogBuilder1;
    private AlertDialog settingDialog;
    AlertDialog gpsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the shared connection mode in BaseUtil to Bluetooth for the rest of the app.
        BaseUtil.connectWay = ConnectWay.BULETOOH;

        Window window = getWindow();

        // Keeps the screen awake while this activity's window is visible.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Copies stored preferences into BaseUtil statics; when a key is absent the defaults are
        // unit 1, 2 decimals, auto-save time 5 and collect mode 1.
        SharedPreferences sharedPreferences = getSharedPreferences("sp_dj", Context.MODE_PRIVATE);
        BaseUtil.tempUint = sharedPreferences.getInt("key_temp_unit", 1);
        BaseUtil.dataDecimal = sharedPreferences.getInt("key_data_decimal", 2);
        BaseUtil.autoSaveTime = sharedPreferences.getInt(BaseUtil.KEY_AUTO_SAVE_TIME, 5);
        BaseUtil.dataCollecMode = sharedPreferences.getInt("key_data_collect_mode", 1);

        deviceDao = new DeviceDao(this);
        deviceDataDao = new DeviceDataDao(this);

        setContentView(R.layout.bt_activity_main);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));
        deviceRecyclerView = findViewById(R.id.rv_device);
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceAdapter(this, deviceList);
        deviceRecyclerView.setAdapter(deviceAdapter);

        saveButton = findViewById(R.id.ib_save);
        recordButton = findViewById(R.id.ib_record);
        settingButton = findViewById(R.id.ib_setting);


        // Initialises BleManager with the application context, then sets one reconnect attempt
        // after 5000 ms and a 3000 ms operation timeout.
        BleManager.getInstance().init(getApplication());
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setOperateTimeout(3000);
        // Listens only for Bluetooth adapter state changes; onDestroy unregisters it.
        receiver = new BluetoothListenerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(receiver, filter);


        deviceAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Log.i(TAG, "MainActivity onItemClick");
                // A click that ClickUtils reports as too fast is ignored.
                if (ClickUtils.isFastClick()) {

                } else {
                    // The position indexes deviceList directly, and only the device's mac is
                    // passed to the next screen.
                    DeviceModel deviceModel = deviceList.get(position);
                    Intent intent = new Intent(MainActivity.this, DeviceInfoActivity.class);
                    intent.putExtra("mac", deviceModel.getMac());
                    startActivity(intent);
                }
            }

            @Override
            public void onHeaderClick(View itemView) {
                Log.i(TAG, "MainActivity onHeaderClick");
            }

            @Override
            public void onFooterClick(View itemView) {
                Log.i(TAG, "MainActivity onFooterClick");
                if (ClickUtils.isFastClick()) {
                } else {
                    // At most nine devices can be added: with nine already saved, a toast is shown
                    // and scanning never starts.
                    if (deviceList.size() >= 9) {
                        Toast.makeText(MainActivity.this, R.string.tip_max_device, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    {
                        // Checks run in order: permissions, then Bluetooth enabled, then GPS below
                        // Android 12; only when all pass does onPermissionChecked(true) open
                        // ScanActivity.
                        if (checkPermission()) {
                            if (!BleManager.getInstance().isBlueEnable()) {
                                showBleOpenDialog();
                            } else {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                    if (!checkGPSIsOpen()) {
                                        showGpsOpenDialog();
                                        return;
                                    }
                                }
                                onPermissionChecked(true);
                            }
                        } else {
                            // The explanatory text depends on the SDK level because the requested
                            // permission set differs between Android 12+ and older versions.
                            int msg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? R.string.text_tip_enable_permissions_v12 : R.string.text_tip_enable_permissions;
                            new android.app.AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.tips)
                                    .setMessage(msg)
                                    .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Requests the whole mPermissionList; the answer
                                            // arrives in onRequestPermissionsResult under
                                            // PERMISSIONS_REQUEST_ALL.
                                            ActivityCompat.requestPermissions(MainActivity.this,
                                                    mPermissionList.toArray(new String[0]), PERMISSIONS_REQUEST_ALL);
                                        }
                                    }).create().show();
                        }
                    }
                }

            }
        });
        saveButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);

        // Android 12+ uses the dedicated Bluetooth runtime permissions, while older versions need
        // location permission for BLE scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }


    @Override
    protected void onResume() {

        super.onResume();
        // Reloads before the size check so the decision is based on the devices currently stored.
        reloadDeviceData();
        // Missing permissions are silently skipped here; unlike the footer click, no dialog or
        // request is shown.
        if (checkPermission()) {
            if (deviceList.size() > 0) {  //如果配置过蓝牙数据
                if (!BleManager.getInstance().isBlueEnable()) {
                    showBleOpenDialog();
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        if (!checkGPSIsOpen()) {
                            showGpsOpenDialog();
                            return;
                        }
                    }
                    // Starts the service on every resume, then wraps a COMMAND_START_SCAN intent
                    // in a ToServiceMessageEvent posted on EventBus; the intent itself is never
                    // broadcast.
                    startService(new Intent(this, TaskService.class));
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.TaskService.CommandReceiver");
                    intent.putExtra("command", BaseUtil.COMMAND_START_SCAN);
                    EventBus.getDefault().post(new ToServiceMessageEvent(intent.getAction(), intent));
                }
            }
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped for all three buttons.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == settingButton) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (v == saveButton) {
            Toast.makeText(this, R.string.tip_manual_save_data, Toast.LENGTH_SHORT).show();
            // A device's reading is saved only if it was updated within the last 5000 ms, has
            // status 1 and a positive battle value. For example, with the last update at t, a tap
            // at t+4000 saves it and a tap at t+6000 skips it.
            for (DeviceModel deviceModel : deviceList) {
                DeviceDataBean deviceDataBean = TaskService.deviceDataMap.get(deviceModel.getMac());
                if (deviceDataBean != null) {//手动保存，5秒内更新的数据

                    long nowTime = System.currentTimeMillis();
                    if (nowTime - deviceDataBean.getUpdateTime() <= 5000 && deviceDataBean.getStatus() == 1 && deviceDataBean.getBattle() > 0) {
                        // Marks the in-memory bean with save tag 1 so it records that this reading
                        // was stored.
                        deviceDataBean.setSaveTag((byte) 1);
                        DeviceDataModel deviceDataModel = new DeviceDataModel();
                        deviceDataModel.setTemperature(deviceDataBean.getTemperature());
                        deviceDataModel.setDecimalCount(deviceDataBean.getDecimalCount());
                        deviceDataModel.setData(deviceDataBean.getData());
                        deviceDataModel.setAddTime(System.currentTimeMillis());
                        // dayTime is the number of whole days since the epoch (UTC). For example,
                        // addTime 172800000 gives 2.
                        deviceDataModel.setDayTime(deviceDataModel.getAddTime() / (1000 * 60 * 60 * 24));
                        deviceDataModel.setName(deviceModel.getName());
                        deviceDataModel.setMac(deviceModel.getMac());
                        deviceDataModel.setType(deviceModel.getType());
                        // Way 1 marks the record as saved by hand.
                        deviceDataModel.setWay(1);
                        deviceDataDao.create(deviceDataModel);
                    }

                }
            }
            // This reload may return early if the device count is unchanged and the last throttled
            // reload was under 500 ms ago.
            reloadDeviceData();
        } else if (v == recordButton) {
            startActivity(new Intent(this, DataRecordActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ALL:
                // An empty grantResults array, as when the request is interrupted, leaves
                // isAllGranted true.
                boolean isAllGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
                if (isAllGranted) {
                    // With false, onPermissionChecked neither cancels a scan nor opens
                    // ScanActivity, so after granting the user stays on this screen.
                    onPermissionChecked(false);
                } else {
                    // Any single denial shows the blocking settings dialog plus a toast.
                    onPermissionDenied();
                    Toast.makeText(MainActivity.this, R.string.msg_permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent event) {
        Intent intent = event.getIntent();
        String actionName = event.getCmd();
        Log.i(TAG, "MainActivity onReceive action=" + actionName);
        if (actionName.equals("android.intent.action.main.BaseReceiver")) {
            int command = intent.getIntExtra("command", 0);
            Log.i(TAG, "MainActivity onReceive command=" + command);
            if (command == BaseUtil.COMMAND_UPDATE_DATA) {
                reloadDeviceData();
            } else if (command == BaseUtil.COMMAND_UPDATE_CONNECT_DATA) {
                reloadDeviceData();

            }
        }
    }

    /**
     * Time of the last reload that passed the equal-count throttle; it is not updated when the
     * count changes.
     */
    private long lastRefreshTime = 0;

    /**
     * When the stored device count equals the displayed count, reloads happen at most every 500
     * ms. For example, with counts 3 and 3 and the last stamp at 1000, a call at 1300 returns and
     * a call at 1600 reloads and stamps 1600. A changed count always reloads. Synchronized so the
     * clear-and-refill is not interleaved between callers on this activity.
     */
    private synchronized void reloadDeviceData() {
        System.out.println("-----------reloadDeviceData");
        List<DeviceModel> newList = deviceDao.findAllList2();
        if (newList.size() == deviceList.size()) {
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastRefreshTime < 500) {
                return;
            }
            lastRefreshTime = nowTime;
        }
        deviceList.clear();
        if (newList != null) {
            deviceList.addAll(newList);
            // Adds a DeviceDataBean built from mac, type, mode and hold for any device that is not
            // already in the shared map, so TaskService and the save button find an entry;
            // existing entries keep their data.
            for (DeviceModel deviceModel : newList) {
                DeviceDataBean deviceDataBean = TaskService.deviceDataMap.get(deviceModel.getMac());
                if (deviceDataBean == null) {
                    deviceDataBean = new DeviceDataBean(deviceModel.getMac(), deviceModel.getType(), deviceModel.getMode(), deviceModel.getHold());
                    TaskService.deviceDataMap.put(deviceModel.getMac(), deviceDataBean);
                }
            }
        }

        // A full refresh is used because the whole list was replaced.
        deviceAdapter.notifyDataSetChanged();
    }


    /**
     * Checks every permission without stopping early, and returns true only if all are granted.
     */
    protected boolean checkPermission() {
        boolean isPermissionDenied = false;
        for (String permission : mPermissionList) {
            int p = ContextCompat.checkSelfPermission(MainActivity.this, permission);
            if (p != PackageManager.PERMISSION_GRANTED) {
                isPermissionDenied = true;
            }
        }
        return !isPermissionDenied;

    }

    /**
     * The cached builder is non-cancelable, and each call shows a new dialog from it. Shut down
     * finishes this activity, while enable asks BleManager to turn on the adapter, which
     * BluetoothListenerReceiver then observes.
     */
    private void showBleOpenDialog() {
        if (mDialogBuilder == null) {
            mDialogBuilder = new AlertDialog.Builder(this);
            mDialogBuilder.setCancelable(false);
            mDialogBuilder.setMessage(getResources().getString(R.string.text_enable_bluetooth));
            mDialogBuilder.setNegativeButton(R.string.text_shut_down, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            mDialogBuilder.setPositiveButton(R.string.text_enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BleManager.getInstance().enableBluetooth();
                }
            });
        }
        mDialogBuilder.show();

    }

    /**
     * 判断定位是否开启
     *
     * @return true 表示开启
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing location service is treated as GPS off.
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Cancel finishes this activity, and Settings opens the system location screen with
     * REQUEST_CODE_OPEN_GPS.
     */
    private void showGpsOpenDialog() {
        if (mDialogBuilder1 == null) {
            mDialogBuilder1 = new AlertDialog.Builder(this);
            mDialogBuilder1.setCancelable(false);
            mDialogBuilder1.setMessage(getResources().getString(R.string.text_enable_gps));
            mDialogBuilder1.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            mDialogBuilder1.setPositiveButton(R.string.text_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, REQUEST_CODE_OPEN_GPS); //此为设置完成后返回到获取界面
                }
            });
        }
        // Shows the dialog only if none from this method is visible, so repeated triggers do not
        // stack dialogs.
        if (gpsDialog == null || !gpsDialog.isShowing()) {
            gpsDialog = mDialogBuilder1.show();
        }
    }

    /**
     * Built once and reused. The settings button opens this app's system details page so
     * permissions can be granted there, and cancel closes this activity.
     */
    private void onPermissionDenied() {
        if (settingDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.tips);
            builder.setMessage(R.string.msg_enable_bluetooth_positioning);
            builder.setPositiveButton(R.string.text_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            settingDialog = builder.create();
        }
        settingDialog.show();
    }

    /**
     * With true, any running BLE scan is stopped first and errors from cancelScan are only logged,
     * so ScanActivity opens regardless.
     */
    private void onPermissionChecked(boolean autoStart) {
        if (autoStart) {
            try {
                BleManager.getInstance().cancelScan();
            } catch (Exception e) {
                e.printStackTrace();
            }
            startActivity(new Intent(MainActivity.this, ScanActivity.class));
        }
    }

    /**
     * Only STATE_ON triggers work: below Android 12 it prompts for GPS if GPS is off. The other
     * states only print.
     */
    class BluetoothListenerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra defaults to 0, which matches no case and is ignored.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            System.out.println("onReceive---------蓝牙正在打开中");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            System.out.println("onReceive---------蓝牙已经打开");
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                if (!checkGPSIsOpen()) {
                                    showGpsOpenDialog();
                                }
                            }
                             break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            System.out.println("onReceive---------蓝牙正在关闭中");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            System.out.println("onReceive---------蓝牙已经关闭");
                            break;
                    }
                    break;
            }
        }

    }

}
