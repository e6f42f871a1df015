/*
 * Shows the latest main value, temperature and voltage read from one stored wired device, chosen
 * by the "mac" extra, and lets the user refresh, switch to timed automatic reading, or open the
 * setting and calibration screens. Read requests go out as WiredCommonMessageEvent posts on
 * EventBus. Replies come back to onMessageEvent, which fills the three text views and cancels the
 * pending timeout. cmdTimeoutTask is posted on delayHandler before each wait; it closes the
 * waiting dialog and warns of a read timeout when operate is below 0x03. While automatic reading
 * is on, a Timer sends a read every four seconds, and the other buttons only show a toast.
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
import com.ot.R;
import com.ot.activity.connected.DeviceCalActivity;
import com.ot.activity.connected.DeviceCalManualActivity;
import com.ot.activity.connected.DeviceSettingActivity;
import com.ot.common.activity.BaseActivity;
import com.ot.common.consts.DeviceTypeEnum;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.common.utils.modbus.ModbusRtuMaster;
import com.ot.wired.listener.UsbListener;
import com.ot.wired.utils.Common;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceConnectForAutoReadActivity extends BaseActivity {
    private static final String TAG = "TAG_DEVICE_CONNECT";

    // 主数据地址数组
    private static final int[] mainDataAddrArray = {0x0000, 0x0002, 0x0004};
    // 设备参数读取地址数组
    private static final int[] settingReadAddrArray = {0x0014, 0x0016, 0x0032, 0x0017, 0x004C};
    // 设备参数写入地址数组
    private static final int[] settingWriteAddrArray = {0x0017, 0x004C};
    private static int[] settingWriteDataArray = {0x0001, 0x0014};
    // 校准写入PH值地址数组
    private static int[] calWritePhArray = {0x001E, 0x0020, 0x0022, 0x0024, 0x0026};
    // 校准写入电压值地址数组
    private static int[] calWriteVoArray = {0x0028, 0x002A, 0x002C, 0x002E, 0x0030};

    private DeviceModel device;
    private DeviceDao deviceDao;

    // 返回按钮
    private ImageButton backImageButton;
    // 刷新按钮
    private ImageButton refreshImageButton;
    // 参数设置按钮
    private Button settingButton;
    // 校准设置按钮
    private Button calButton;
    // 自动读取/手动读取 切换按钮
    private Button settingReadWayButton;
    // 数据标题
    private TextView valueTitleTextView;
    // 主数据值
    private TextView mainDataTextView;
    // 温度值
    private TextView temperatureTextView;
    // 电压值
    private TextView voltageTextView;

    private Handler delayHandler = new Handler();
    private ModbusRtuMaster modbusRtuMaster = new ModbusRtuMaster();
    private byte dataType = 0;
    private int dataIndex = 0;
    private int[] tempAddrArray = new int[]{};
    private int slave = 0;
    // 当前操作类型，小于 0x03 时超时会提示读取超时
    private int operate = 0;
    private int tempCalIndex = 0;
    private int[] tempCalVoArray = null;
    private int calOperate = 1;

    //提示所有读取是否为初次读取
    private boolean firstRead = true;

    //自动读取定时器
    private Timer timeoutTimer = null;

    //开启定时器，定时发送读取命令
    private void startTimer() {
        // A new Timer is created on each start. The first read runs 2 s after starting and then
        // every 4 s, on the Timer's own background thread rather than the main thread.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                System.out.println("sendReadCommand ...");
                sendReadCommand();
            }
        }, 2000, 4000);
    }

    //关闭定时器
    private void cancelTimer() {
        // Cancelling stops future runs but leaves the field set; the next startTimer replaces it.
        if (timeoutTimer != null)
            try {
                timeoutTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.ot.wired.R.layout.wired_activity_device_connect);
        // Keeps the screen on while readings are shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        String mac = getIntent().getStringExtra("mac");
        // Without a mac extra, or without a stored device for it, the screen closes at once, and
        // none of the views or listeners are set up.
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

        backImageButton = findViewById(com.ot.wired.R.id.ib_back);
        refreshImageButton = findViewById(com.ot.wired.R.id.ib_scan);
        settingButton = findViewById(com.ot.wired.R.id.bt_setting);
        calButton = findViewById(com.ot.wired.R.id.bt_cal);
        settingReadWayButton = findViewById(com.ot.wired.R.id.bt_set_read_way);
        valueTitleTextView = findViewById(com.ot.wired.R.id.tv_value_title);
        mainDataTextView = findViewById(com.ot.wired.R.id.tv_main_data);
        temperatureTextView = findViewById(com.ot.wired.R.id.tv_temperature);
        voltageTextView = findViewById(com.ot.wired.R.id.tv_voltage);

        backImageButton.setOnClickListener(this);
        refreshImageButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        calButton.setOnClickListener(this);
        settingReadWayButton.setOnClickListener(this);
        // Unselected means automatic reading is off; onClick flips this state and the button label
        // together.
        settingReadWayButton.setSelected(false);
        settingReadWayButton.setVisibility(View.VISIBLE);

        //设置数据标题
        int dataTitleRes = R.string.text_voltage;
        // The title defaults to text_voltage; the device type's data name key picks text_current
        // or text_conduction_1r instead, and any other key keeps the default.
        String dataTitleKey = TypeUtils.getType(device.getType()).getDataNameKey();
        if (dataTitleKey.equals("text_current"))
            dataTitleRes = R.string.text_current;
        else if (dataTitleKey.equals("text_conduction_1r"))
            dataTitleRes = R.string.text_conduction_1r;
        valueTitleTextView.setText(getString(dataTitleRes));

        // This replaces whatever listener Common held before. On code 2 it tells the open setting
        // and calibration screens (command 0x012D), then closes this screen.
        Common.usbListener = new UsbListener() {
            @Override
            public void listener(int code) {
                if (code == 2) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.main.BaseReceiver");
                    intent.putExtra("command", 0x012D);
                    EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

                    finish();
                }
            }
        };

        // The first read waits up to 10 s; because operate is still 0, a timeout here shows the
        // read-timeout toast.
        delayHandler.postDelayed(cmdTimeoutTask, 10000);
        //开始第一次读取
        showWaitingDialog(getString(R.string.tip_connect_success_reading));
        sendReadCommand();
    }

    //向后台发送读取命令
    void sendReadCommand() {
        // The intent's action is BaseReceiver, while the event is posted under the
        // TaskService.CommandReceiver name. The "first" extra is true only on this screen's first
        // call; after that, firstRead stays false.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.main.BaseReceiver");
        intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_DATA);
        intent.putExtra("first", firstRead);
        EventBus.getDefault().post(new WiredCommonMessageEvent("android.intent.action.TaskService.CommandReceiver", intent));

        if (firstRead)
            firstRead = false;
    }

    @Override
    public void onClick(View v) {
        // Clicks for which ClickUtils.isFastClick returns true are dropped entirely.
        if (!ClickUtils.isFastClick()) {
            if (v == settingReadWayButton) {
                showWaitingDialog(getString(R.string.text_operating));
                // Setting operate to 0x03 makes the timeouts posted below close the dialog without
                // the read-timeout toast, and the same holds for any later timeout until operate
                // changes.
                operate = 0x03;

                // Selected means automatic reading is running: this branch stops the Timer and
                // closes the dialog after 4 s, and the other branch starts the Timer and closes it
                // after 2 s.
                if (settingReadWayButton.isSelected()) {
                    settingReadWayButton.setSelected(false);
                    settingReadWayButton.setText(R.string.text_read_auto);
                    delayHandler.postDelayed(cmdTimeoutTask, 4000);
                    cancelTimer();
                } else {
                    settingReadWayButton.setSelected(true);
                    settingReadWayButton.setText(R.string.text_read_manual);
                    delayHandler.postDelayed(cmdTimeoutTask, 2000);
                    startTimer();
                }
                return;
            }

            // While automatic reading runs, every button other than the toggle only shows a toast.
            if (settingReadWayButton.isSelected()) {
                Toast.makeText(this, getString(R.string.text_read_auto_desc), Toast.LENGTH_SHORT).show();
                return;
            }

            if (v == backImageButton) {
                finish();
            } else if (v == refreshImageButton) {
                showWaitingDialog(getString(R.string.tip_read_config));
                // operate 1 keeps the timeout toast; the refresh waits up to 15 s and blanks the
                // values to "---" until a reply arrives.
                operate = 1;
                delayHandler.postDelayed(cmdTimeoutTask, 15000);
                initReadView();
                sendReadCommand();
            } else if (v == settingButton) {
                Intent intent = new Intent(this, DeviceSettingActivity.class);
                intent.putExtra("mac", device.getMac());
                startActivity(intent);
            } else if (v == calButton) {
                // PH devices open DeviceCalActivity; every other type opens
                // DeviceCalManualActivity.
                if (device.getType() == DeviceTypeEnum.PH) {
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
    }

    /**
     * Shared by every wait: postDelayed can queue it several times, and one removeCallbacks in
     * onMessageEvent or onDestroy drops all queued copies.
     */
    private Runnable cmdTimeoutTask = new Runnable() {
        @Override
        public void run() {
            dismissWaitingDialog();
            if (operate < 0x03)
                Toast.makeText(DeviceConnectForAutoReadActivity.this, R.string.tip_read_timeout, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止自动读取与超时任务
        cancelTimer();
        delayHandler.removeCallbacks(cmdTimeoutTask);
        // Clears the static listener installed in onCreate.
        Common.usbListener = null;
    }

    /**
     * 收到 EventBus的 消息，后台发送读取命令反馈
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WiredCommonMessageEvent event) {
        Intent intent = event.getIntent();
        String action = intent.getAction();
        Log.i(TAG, "MainActivity onReceive action=" + action);
        // Filters on the intent's action, not the event's name, and acts only on the read-data
        // callback command; other commands are ignored.
        if (action.equals("android.intent.action.main.BaseReceiver")) {
            int command = intent.getIntExtra("command", 0);
            Log.i(TAG, "MainActivity onReceive command=" + command);
            switch (command) {
                //主数据读取反馈
                case BaseUtils.COMMAND_READ_DEVICE_DATA_CALLBACK:
                    // Missing extras show as 0.0. The main value is the float's default string,
                    // e.g. 7.25f becomes "7.25", and the "vo" value gets the device type's data
                    // unit appended.
                    mainDataTextView.setText("" + intent.getFloatExtra("data", 0.00f));
                    temperatureTextView.setText(TemperatureUtils.getTempStr(intent.getFloatExtra("temp", 0.00f)));
                    voltageTextView.setText(intent.getFloatExtra("vo", 0.00f) + TypeUtils.getType(device.getType()).getDataUnit());
                    //取消读取超时，关闭加载等待框
                    dismissWaitingDialog();
                    // Removes every pending timeout, so a reply that arrives after a toggle or
                    // refresh also cancels that wait.
                    delayHandler.removeCallbacks(cmdTimeoutTask);
                    break;
            }
        }
    }

    // 初始化读取页面UI
    private void initReadView() {
        mainDataTextView.setText("---");
        temperatureTextView.setText("---");
        voltageTextView.setText("---");
    }
}
