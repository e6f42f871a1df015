/*
 * Runs the Bluetooth-mode main screen: it lists the stored devices, saves their fresh live
 * readings, and lets the user add a device only after permission, Bluetooth and (below Android 12)
 * GPS checks pass. onCreate sets the global connect mode, configures BleManager, registers an
 * adapter-state receiver and fills the permission list that checkPermission and the permission
 * request both read. On each resume the list is reloaded from DeviceDao; if permissions are
 * granted and at least one device exists, TaskService is started and told over EventBus to start
 * scanning. reloadDeviceData also seeds TaskService.deviceDataMap, which the save button later
 * reads live readings from, keyed by MAC address.
 */
package com.ot.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.gw.util.android.android.ClickUtils;
import com.ot.apapter.BaseRecyclerViewAdapter;
import com.ot.bluetooth.activity.DeviceInfoActivity;
import com.ot.bluetooth.activity.ScanActivity;
import com.ot.bluetooth.adapter.DeviceAdapter;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.ConnectWay;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.event.ToServiceMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.ilet.rs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothMainActivity extends BaseActivity {
    private final static String TAG="TAG_MIAN";

    private ImageButton settingButton;
    private ImageButton saveButton;
    private ImageButton recordButton;
    private RecyclerView deviceRecyclerView;
    private DeviceAdapter deviceAdapter;

    private BluetoothListenerReceiver receiver;
    /**
     * The same list object is handed to DeviceAdapter, so reloadDeviceData clears and refills it
     * in place and then notifies the adapter instead of creating a new list.
     */
    private final List<DeviceModel> deviceList = Collections.synchronizedList(new ArrayList<DeviceModel>());

    private DeviceDao deviceDao;
    private DeviceDataDao deviceDataDao;
    private AlertDialog settingDialog;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int PERMISSIONS_REQUEST_ALL=16;
    /**
     * Filled at the end of onCreate according to API level; it is only read from click handlers
     * and onResume, which run after onCreate has finished.
     */
    private final List<String> mPermissionList =new ArrayList<>();

    /**
     * Updated only when a reload finds the same device count as before, and used to skip reloads
     * that follow within 500 ms.
     */
    private long lastRefreshTime=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Global flag read elsewhere to know that devices are reached over Bluetooth in this mode.
        BaseUtils.connectWay= ConnectWay.BULETOOH;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        deviceDao=new DeviceDao(this);
        deviceDataDao=new DeviceDataDao(this);

        setContentView(R.layout.bt_activity_main);

        Window window = getWindow();
        window.setStatusBarColor(getColor(R.color.bt_colorTheme));

        deviceRecyclerView = findViewById(com.ot.wired.R.id.rv_device);
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceAdapter(this, deviceList);
        deviceRecyclerView.setAdapter(deviceAdapter);

        saveButton = findViewById(R.id.ib_save);
        recordButton=findViewById(com.ot.wired.R.id.ib_record);
        settingButton=findViewById(com.ot.wired.R.id.ib_setting);


        // initialize listener
        BluetoothManager bTManager = (BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE);
        // BleManager must be initialised with the application before isBlueEnable, enableBluetooth
        // or cancelScan are used below; reconnects are limited to 1 attempt at a 5000 ms interval
        // and operations time out after 3000 ms.
        BleManager.getInstance().init(getApplication());
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setOperateTimeout(3000);

        receiver = new BluetoothListenerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Receives adapter on/off transitions so a GPS prompt can follow Bluetooth being turned
        // on; it is unregistered in onDestroy.
        registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);

        deviceAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Log.i(TAG,"MainActivity onItemClick");
                if (ClickUtils.isFastClick()) {
                    return;
                }

                // Adapter positions index deviceList directly; the device detail screen is
                // identified only by the MAC extra.
                DeviceModel device = deviceList.get(position);
                Intent newIntent = new Intent(BluetoothMainActivity.this, DeviceInfoActivity.class);
                newIntent.putExtra("mac", device.getMac());
                startActivity(newIntent);
            }

            public void onHeaderClick(View view) {
                Log.i(TAG,"MainActivity onHeaderClick");
            }

            public void onFooterClick(View view) {
                Log.i(TAG,"MainActivity onFooterClick");
                if (ClickUtils.isFastClick()) {
                    return;
                }

                // At most 9 devices can be added; with 9 or more already stored the footer only
                // shows a tip.
                if(deviceList.size()>=9){
                    Toast.makeText(BluetoothMainActivity.this,com.ot.R.string.tip_max_device,Toast.LENGTH_SHORT).show();
                    return;
                }

                // Checks run in a fixed order, with permissions first, then Bluetooth on, then GPS
                // on below Android 12; the first failing check shows its dialog and stops, and
                // only when all pass does the scan screen open.
                if(checkPermission()){
                    if(!BleManager.getInstance().isBlueEnable()){
                        showBleOpenDialog();
                        return;
                    }
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S){
                        if(!checkGPSIsOpen()){
                            showGpsOpenDialog();
                            return;
                        }
                    }
                    onPermissionChecked(true);
                }else{
                    // Android 12 and newer use the Bluetooth permissions, older versions the
                    // location ones, so the explanatory text differs.
                    int resStrId=Build.VERSION.SDK_INT>=Build.VERSION_CODES.S
                           ?com.ot.R.string.text_tip_enable_permissions_v12 :com.ot.R.string.text_tip_enable_permissions;

                    new android.app.AlertDialog.Builder(BluetoothMainActivity.this)
                            .setTitle(com.ot.R.string.tips)
                            .setMessage(resStrId)
                            .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.text_enable, new DialogInterface.OnClickListener() {
                                // The result arrives in onRequestPermissionsResult with
                                // PERMISSIONS_REQUEST_ALL.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 请求权限
                                    ActivityCompat.requestPermissions(BluetoothMainActivity.this
                                            , mPermissionList.toArray(new String[0]), PERMISSIONS_REQUEST_ALL);
                                }
                            })
                            .create()
                            .show();
                }
            }
        });

        saveButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);

        // From Android 12 on, BLE scanning and connecting need the Bluetooth runtime permissions;
        // below that, scanning needs location permission instead.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.S) {
            mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }else{
            mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes devices added in ScanActivity show up when the user
        // returns.
        reloadDeviceData();

        // The scanning service is only started when there is something to scan for, and it goes
        // through the same Bluetooth and GPS checks as the add-device footer.
        if(checkPermission()&&deviceList.size()>0){
            if(!BleManager.getInstance().isBlueEnable()) {
                showBleOpenDialog();
                return;
            }

            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S){
                if(!checkGPSIsOpen()){
                    showGpsOpenDialog();
                    return;
                }
            }

            // 启动任务处理服务
            Intent taskService=new Intent(this, TaskService.class);
            // The service is started first; the start-scan command then travels as an Intent extra
            // inside a ToServiceMessageEvent tagged with the service's command action.
            startService(taskService);

            Intent intent=new Intent();
            intent.setAction("android.intent.action.TaskService.CommandReceiver");
            intent.putExtra("command",BaseUtils.COMMAND_START_SCAN);
            EventBus.getDefault().post(new ToServiceMessageEvent("android.intent.action.TaskService.CommandReceiver", intent));
        }

        // Clears the flag that onPermissionChecked sets before opening ScanActivity; the early
        // returns above skip this reset when a Bluetooth or GPS dialog is shown.
        BaseUtils.connecting=false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        // Clicks are dispatched by comparing the view with each stored button.
        if(v==settingButton){
            Intent newIntent=new Intent(this, SettingActivity.class);
            startActivity(newIntent);
        }else if(v==saveButton){
            Toast.makeText(this,R.string.tip_save_data,Toast.LENGTH_SHORT).show();

            // A device's reading is saved only if it exists, was updated within the last 5000 ms,
            // has status 1 and a battle value above 0. For example, a reading updated 6000 ms ago
            // is skipped even if the other tests pass.
            for(DeviceModel device:deviceList){
                DeviceDataBean deviceDataBean=TaskService.deviceDataMap.get(device.getMac());
                if(deviceDataBean==null){
                    continue;
                }

                long pastTime=System.currentTimeMillis()-deviceDataBean.getUpdateTime();
                if(pastTime>5000){
                    continue;
                }

                if(deviceDataBean.getStatus()!=1) {
                    continue;
                }

                if(deviceDataBean.getBattle()<=0){
                    continue;
                }

                // Marks the live bean so other code reading deviceDataMap can tell this reading
                // was saved.
                deviceDataBean.setSaveTag((byte) 1);

                DeviceDataModel deviceData=new DeviceDataModel();
                deviceData.setTemperature(deviceDataBean.getTemperature());
                deviceData.setDecimalCount(deviceDataBean.getDecimalCount());
                deviceData.setData(deviceDataBean.getData());
                deviceData.setAddTime(System.currentTimeMillis());
                // Whole days since the epoch in UTC, for example an addTime of 172800000 ms gives
                // dayTime 2.
                deviceData.setDayTime(deviceData.getAddTime()/86400000);
                deviceData.setName(device.getName());
                deviceData.setMac(device.getMac());
                deviceData.setType(device.getType());
                deviceData.setWay(1);

                deviceDataDao.create(deviceData);
            }

            // Reloads the list after saving so the adapter redraws from the current data.
            reloadDeviceData();
        }else if(v==recordButton){
            Intent newIntent=new Intent(this, DataRecordActivity.class);
            startActivity(newIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        //结果回调
        if(requestCode==PERMISSIONS_REQUEST_ALL){
            // Any single non-granted result counts as denied. An empty result array leaves denied
            // false and leads to onPermissionChecked(false).
            boolean denied=false;
            for(int result:grantResults){
                if(result!=PackageManager.PERMISSION_GRANTED){
                    denied=true;
                    break;
                }
            }
            if(denied){
                onPermissionDenied();
                Toast.makeText(this, com.ot.R.string.msg_permission_denied, Toast.LENGTH_SHORT).show();
            }else{
                // With false, onPermissionChecked takes no action, so after granting the user taps
                // the footer again to open the scan screen.
                onPermissionChecked(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent messageEvent){
        String action=messageEvent.getCmd();
        Intent intent=messageEvent.getIntent();
        Log.i(TAG, "MainActivity onReceive action=" + action);
        // Only the main-receiver action is handled, and both data and connection update commands
        // simply reload the list.
        if(action.equals("android.intent.action.main.BaseReceiver")) {
            int command = intent.getIntExtra("command", 0);
            Log.i(TAG, "MainActivity onReceive command=" + command);

            if (command == BaseUtils.COMMAND_UPDATE_DATA) {
                reloadDeviceData();
            }else if(command==BaseUtils.COMMAND_UPDATE_CONNECT_DATA){
                reloadDeviceData();
            }
        }
    }

    /**
     * Synchronized because it can be called from onResume, the save button and EventBus events.
     * When the stored count matches the shown count and the last such refresh was under 500 ms
     * ago, the reload is skipped. For example, two reloads 300 ms apart with 3 devices both times
     * run only once, while a change from 3 to 4 devices always refreshes.
     */
    private synchronized void reloadDeviceData(){
        System.out.println("-----------reloadDeviceData");
        List<DeviceModel> list=deviceDao.findAllList2();

        if(list.size()==deviceList.size()) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastRefreshTime < 500) {
                return;
            }

            lastRefreshTime=currentTime;
        }

        deviceList.clear();

        if (list != null) {
            deviceList.addAll(list);

            for (DeviceModel device : list) {
                // Each stored device without a live entry gets a placeholder bean built from its
                // MAC, type, mode and hold, so later lookups by MAC find one. Existing entries are
                // kept.
                DeviceDataBean deviceDataBean=TaskService.deviceDataMap.get(device.getMac());
                if(deviceDataBean==null){
                    deviceDataBean=new DeviceDataBean(device.getMac(), device.getType(), device.getMode(), device.getHold());
                    TaskService.deviceDataMap.put(device.getMac(),deviceDataBean);
                }
            }
        }

        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when every permission in mPermissionList is granted; it stops at the first
     * one that is missing.
     */
    protected boolean checkPermission() {
        boolean denied=false;

        for (String permission:mPermissionList){
            if(ContextCompat.checkSelfPermission(BluetoothMainActivity.this,
                    permission)!= PackageManager.PERMISSION_GRANTED){
                //没有权限
                denied=true;
                break;
            }
        }

        return !denied;
    }

    AlertDialog.Builder bluetoothDialogBuilder;
    /**
     * The builder is created once and reused, and each call shows a dialog from it. Declining
     * finishes the activity, and accepting asks BleManager to turn Bluetooth on.
     */
    private void showBleOpenDialog() {
        if (bluetoothDialogBuilder == null) {
            bluetoothDialogBuilder = new AlertDialog.Builder(this);
            bluetoothDialogBuilder.setCancelable(false);
            bluetoothDialogBuilder.setMessage(getResources().getString(com.ot.R.string.text_enable_bluetooth));
            bluetoothDialogBuilder.setNegativeButton(com.ot.R.string.text_shut_down,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            bluetoothDialogBuilder.setPositiveButton(com.ot.R.string.text_enable,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BleManager.getInstance().enableBluetooth();
                        }
                    });
        }
        bluetoothDialogBuilder.show();
    }

    /**
     * Request code used when opening the system location settings from the GPS dialog.
     */
    public static final int REQUEST_CODE_OPEN_GPS = 0x0002;
    /**
     * A missing LocationManager is treated as GPS being off.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    AlertDialog.Builder gpsDialogBuilder;
    AlertDialog gpsDialog;
    private void showGpsOpenDialog() {
        if (gpsDialogBuilder == null) {
            gpsDialogBuilder = new AlertDialog.Builder(this);
            gpsDialogBuilder.setCancelable(false);
            gpsDialogBuilder.setMessage(getResources().getString(com.ot.R.string.text_enable_gps));
            gpsDialogBuilder.setNegativeButton(R.string.text_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            gpsDialogBuilder.setPositiveButton(com.ot.R.string.text_setting,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                        }
                    });
        }
        // A new GPS dialog is shown only when none is currently visible, so onResume, the footer
        // and the Bluetooth receiver can all call this without showing it twice.
        if (gpsDialog == null || !gpsDialog.isShowing()) {
            gpsDialog = gpsDialogBuilder.show();
        }
    }

    /**
     * The dialog is built once and reused. Its settings button opens this app's details page so
     * permissions can be granted by hand, while cancel closes the activity.
     */
    private void onPermissionDenied() {
        if(settingDialog==null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(com.ot.R.string.tips);
            builder.setMessage(com.ot.R.string.msg_enable_bluetooth_positioning);
            builder.setPositiveButton(com.ot.R.string.text_setting,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName()));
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

            settingDialog=builder.create();
        }

        settingDialog.show();
    }

    /**
     * Sets the connecting flag and stops any BLE scan in progress before the scan screen opens; an
     * exception from cancelScan is only printed, so the scan screen still opens.
     */
    private void onPermissionChecked(boolean autoStart) {
        if (autoStart) {
            try {
                BaseUtils.connecting=true;
                BleManager.getInstance().cancelScan();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent newIntent=new Intent(this, ScanActivity.class);
            startActivity(newIntent);
        }
    }

    /**
     * Only the ON state acts, prompting for GPS below Android 12; the other states are just
     * logged. A missing EXTRA_STATE defaults to 0, which matches none of the cases.
     */
    class BluetoothListenerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            System.out.println("onReceive---------蓝牙正在打开中");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            System.out.println("onReceive---------蓝牙已经打开");

                            if(Build.VERSION.SDK_INT< Build.VERSION_CODES.S) {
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
                default:
                    break;
            }
        }
    }
}
