/*
 * Loads one saved device by its MAC, asks for a reading as soon as the screen opens, and fills the
 * main value, temperature and voltage views when the reply event arrives. A waiting dialog and a
 * delayed timeout task bracket every request. The reply dismisses the dialog and cancels the
 * timeout; otherwise the timeout dismisses the dialog and shows a toast. The refresh button
 * repeats this cycle, and the setting and calibration buttons open other screens for the same MAC.
 * While open, the screen holds the shared USB listener and clears it on destroy.
 */
package com.ot.wired.activity;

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

import com.gw.util.android.android.ClickUtils;
import com.ot.activity.connected.DeviceCalActivity;
import com.ot.activity.connected.DeviceCalManualActivity;
import com.ot.activity.connected.DeviceSettingActivity;
import com.ot.common.activity.BaseActivity;
import com.ot.common.consts.DeviceTypeEnum;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.common.utils.BaseUtil;
import com.ot.common.utils.TempUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.common.utils.modbus.ModbusRtuMaster;
import com.ot.ilet.rs.R;
import com.ot.wired.listener.UsbListener;
import com.ot.wired.utils.Common;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows a live reading for the device named by the "mac" extra. All device traffic goes through
 * WiredCommonMessageEvents on "android.intent.action.main.BaseReceiver": command 1010 asks for a
 * reading and 1011 carries the reply.
 */
public class DeviceConnectActivity extends BaseActivity {

    private static final int[] mainDataAddrArray = {0,2,4};
    private static final int[] settingReadAddrArray = {20,22,50,23,76};
    private static final int[] settingWriteAddrArray = {23,76};
    private static int[] settingWriteDataArray = {1,20};
    private static int[] calWritePhArray = {30,32,34,36,38};
    private static int[] calWriteVoArray = {40,42,44,46,48};
    private static final String TAG = "TAG_DEVICE_CONNECT";

    /**
     * Created with the activity on the main thread, so the timeout runs there and can touch the
     * dialog and toast.
     */
    private Handler delayHandler = new Handler();

    private ImageButton backImageButton;
    private ImageButton refreshImageButton;
    private TextView titleView;
    private TextView valueTitleTextView;
    private TextView mainDataTextView;
    private TextView temperatureTextView;
    private TextView voltageTextView;
    private Button settingButton;
    private Button calButton;

    private ModbusRtuMaster modbusRtuMaster = new ModbusRtuMaster();
    private byte dataType = 0;
    private int dataIndex = 0;
    private int[] tempAddrArray = {};
    private int slave = 0;
    private int operate = 0;
    private int tempCalIndex = 0;
    private int[] tempCalVoArray = null;

    private DeviceModel device;
    private DeviceDao deviceDao;

    private int calOperate = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_activity_device_connect);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setStatusBarColor(getColor(R.color.colorMain));
        String mac = getIntent().getStringExtra("mac");
        // Without a MAC, or without a stored device for it, the screen closes at once, before any
        // view, listener or timeout is set up.
        if (mac == null) {
            finish();
            return;
        }
        deviceDao = new DeviceDao(this);
        device = deviceDao.findByMac(mac);
        if (device == null) {
            finish();
            return;
        }
        titleView = findViewById(R.id.tv_title);
        backImageButton = findViewById(R.id.ib_back);
        refreshImageButton = findViewById(R.id.ib_scan);
        settingButton = findViewById(R.id.bt_setting);
        calButton = findViewById(R.id.bt_cal);
        valueTitleTextView = findViewById(R.id.tv_value_title);
        mainDataTextView = findViewById(R.id.tv_main_data);
        temperatureTextView = findViewById(R.id.tv_temperature);
        voltageTextView = findViewById(R.id.tv_voltage);

        backImageButton.setOnClickListener(this);
        refreshImageButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        calButton.setOnClickListener(this);

        int dataTitleRes = 0;
        // The device type's data name key picks the value label: "text_current" and
        // "text_conduction_1r" get their own strings, and any other key falls back to the voltage
        // label.
        String dataNameKey = TypeUtils.getType(device.getType()).getDataNameKey();
        if (dataNameKey.equals("text_current")){
            dataTitleRes = R.string.text_current;
        } else if (dataNameKey.equals("text_conduction_1r")){
            dataTitleRes = R.string.text_conduction_1r;
        }else {
            dataTitleRes = R.string.text_voltage;
        }
        valueTitleTextView.setText(getString(dataTitleRes));

        // Overwrites the single shared listener field, replacing any earlier one. USB state 2
        // posts command 301 and closes this screen.
        Common.usbListener = new UsbListener() {
            @Override
            public void listener(int state) {
                if (state == 2) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.main.BaseReceiver");
                    intent.putExtra("command", 301);
                    EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
                    finish();
                }
            }
        };

        //加载超时
        delayHandler.postDelayed(cmdTimeoutTask, 10*1000);
        showWaitingDialog(getString(R.string.tip_connect_success_reading));
        // The timeout is armed and the dialog shown before the request goes out, so even a reply
        // handled right away finds both to cancel.
        sendReadCommand();
    }

    void sendReadCommand(){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.main.BaseReceiver");
        intent.putExtra("command", BaseUtil.COMMAND_READ_DEVICE_DATA);
        EventBus.getDefault().post(new WiredCommonMessageEvent(intent.getAction(), intent));
    }

    @Override
    public void onClick(View view) {
        // Any tap for which ClickUtils.isFastClick() returns true is dropped before reaching the
        // buttons below.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (view == backImageButton) {
            finish();
        } else if (view == refreshImageButton) {
            showWaitingDialog(getString(R.string.tip_read_config));
            operate = 1;
            // A new 15 s timeout is posted without removing any earlier one; removeCallbacks in
            // the reply handler clears every pending copy of cmdTimeoutTask at once.
            delayHandler.postDelayed(cmdTimeoutTask, 15*1000);
            // Views are reset to "---" first, so old values are not taken for the new reading.
            initReadView();
            sendReadCommand();
        } else if (view == settingButton) {
            Intent intent = new Intent(this, DeviceSettingActivity.class);
            intent.putExtra("mac", device.getMac());
            startActivity(intent);
        } else if (view == calButton) {
            // Only pH devices go to DeviceCalActivity; every other type opens the manual
            // calibration screen, and both receive the MAC.
            if (device.getType() == DeviceTypeEnum.PH){
                Intent intent = new Intent(this, DeviceCalActivity.class);
                intent.putExtra("mac", device.getMac());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, DeviceCalManualActivity.class);
                intent.putExtra("mac", device.getMac());
                startActivity(intent);
            }
        }
    }

    private void initReadView() {
        mainDataTextView.setText("---");
        temperatureTextView.setText("---");
        voltageTextView.setText("---");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending timeout from showing its toast after the screen is gone, and drops the
        // USB listener so a later disconnect does not call finish on this instance.
        delayHandler.removeCallbacks(cmdTimeoutTask);
        Common.usbListener = null;
    }

    /**
     * Runs on the main thread, so views are updated directly. Only the read-reply command is
     * handled; every other action or command is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WiredCommonMessageEvent event) {
        Intent intent = event.getIntent();
        String action = event.getCmd();
        Log.i(TAG, "MainActivity onReceive action=" + action);
        if (action.equals("android.intent.action.main.BaseReceiver")) {
            int command = intent.getIntExtra("command", 0);
            Log.i(TAG, "MainActivity onReceive command=" + command);
            if (command == BaseUtil.COMMAND_READ_DEVICE_DATA_CALLBACK) {
                // Missing extras read as 0.0. temp goes through TempUtils.getTempStr, which treats
                // it as Celsius, and vo gets the device type's data unit appended.
                float value = intent.getFloatExtra("data", 0.0f);
                float temp = intent.getFloatExtra("temp", 0.0f);
                float vo = intent.getFloatExtra("vo", 0.0f);
                mainDataTextView.setText(""+value);
                temperatureTextView.setText(TempUtils.getTempStr(temp));
                String dataUnit = TypeUtils.getType(device.getType()).getDataUnit();
                voltageTextView.setText(vo+dataUnit);
                dismissWaitingDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);   // 超时取消
            }
        }
    }

    /**
     * Fires only if no reply cancelled it in time. It closes the dialog and shows a toast, but
     * sends no retry and keeps the screen open.
     */
    private Runnable cmdTimeoutTask = new Runnable() {
        @Override
        public void run() {
            dismissWaitingDialog();
            Toast.makeText(DeviceConnectActivity.this, R.string.tip_read_timeout, Toast.LENGTH_SHORT).show();
        }
    };

}
