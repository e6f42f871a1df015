/*
 * Reads a stored device's configuration, lets the user edit the temperature mode, manual
 * temperature and auto-shutdown time, and writes them back or resets the device. Requests go out
 * as CommonMessageEvent posts on EventBus that carry a command extra. Replies come back through
 * both onMessageEvent subscribers into dealCommand, which updates the views one field at a time.
 * Each request sets operate and schedules cmdTimeoutTask 15 seconds ahead; the final reply for
 * that request cancels the task and closes the waiting dialog, and otherwise the task shows a
 * timeout message chosen by operate. Picker and dialog choices stay in selectedTempModelIndex,
 * selectedShutdownTimeIndex and nowTemp until sendWriteCommand turns them into device values.
 */
package com.ot.activity.connected;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.gw.util.android.android.ClickUtils;
import com.ot.R;
import com.ot.common.activity.BaseActivity;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Views register this class as their click listener with setOnClickListener(this), so BaseActivity
 * must supply the View.OnClickListener type that onClick fulfils.
 */
public class DeviceSettingActivity extends BaseActivity {
    private static final String TAG = "TAG_DEVICE_SETTING";
    //Component
    private ImageButton backImageButton;
    private ImageButton refreshImageButton;
    private TextView slopeTitleTextView;
    private TextView typeTextView;
    private TextView macTextView;
    private TextView nameTextView;
    private TextView rateTextView;
    private TextView addrTextView;
    private TextView slopeTextView;
    private TextView tempModeTextView;
    private TextView manualTempTextView;
    private TextView shutdownTimeTextView;
    private Button saveButton;
    private CardView tempModeView;
    private CardView manualTempView;
    private CardView shutdownTimeView;
    private CardView resetView;
    //var
    private DeviceDao deviceDao;
    private DeviceModel device;
    /**
     * Temperature mode as a picker index, 0 manual and 1 auto; reply 23 or the picker sets it, and
     * sendWriteCommand reads it.
     */
    private int selectedTempModelIndex = 0;
    /**
     * Index into BaseUtils.shutdownTimeList: 0 is 20 minutes (1200 s), 1 is 3600 s, 2 is 7200 s
     * and 3 is never (0).
     */
    private int selectedShutdownTimeIndex = 0;
    /**
     * This is created during field initialisation on the main thread, so the timeout task runs on
     * the UI thread and can touch dialogs.
     */
    private Handler delayHandler = new Handler();

    // pending operation: 1 read config, 2 save config, 3 reset
    private int operate = 0;
    /**
     * The manual setpoint that sendWriteCommand sends, in the unit TemperatureUtils.getTempC
     * returns; reply 24 or the temperature dialog replaces this starting value.
     */
    private float nowTemp = 25.002f;
    //timeout task
    private Runnable cmdTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (operate == 1) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.tip_read_config_timeout));
            }else if(operate == 2){
                dismissWaitingDialog();
                showResultDialog(getString(R.string.tip_save_config_timeout));
            } else if (operate == 3) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.text_reset_timeout));
            }
            // Leaves operate at 0, so a later run with no new request shows no message.
            operate = 0;
        }
    };
    private OptionsPickerView tempModelOption, shutdownTimeOption;
    //End

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_activity_device_setting);
        Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));
        // The MAC extra identifies the device. Without it, or without a stored DeviceModel, the
        // screen closes before any view is bound.
        String mac = getIntent().getStringExtra("mac");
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
        // initData must run before initPicker, because the pickers are given the option lists that
        // initData fills.
        initView();
        initData();
        initPicker();

        // This starts the first read as soon as the screen opens; sendReadCommand repeats these
        // same steps.
        operate = 1;
        delayHandler.postDelayed(cmdTimeoutTask, 15000L);
        showWaitingDialog(getString(R.string.tip_read_config));
        sendReadCommand();
    }

    private void initView() {
        backImageButton = findViewById(R.id.ib_back);
        refreshImageButton = findViewById(R.id.ib_scan);

        slopeTitleTextView = findViewById(R.id.tv_slope_title);
        typeTextView = findViewById(R.id.tv_type);
        macTextView = findViewById(R.id.tv_mac);
        nameTextView = findViewById(R.id.tv_name);
        rateTextView = findViewById(R.id.tv_rate);
        addrTextView = findViewById(R.id.tv_addr);
        slopeTextView = findViewById(R.id.tv_slope);
        tempModeTextView = findViewById(R.id.tv_temp_mode);
        manualTempTextView = findViewById(R.id.tv_manual_temp);
        shutdownTimeTextView = findViewById(R.id.tv_shutdown_time);

        saveButton = findViewById(R.id.bt_save);
        tempModeView = findViewById(R.id.view_temp_mode);
        shutdownTimeView = findViewById(R.id.view_shutdown_time);
        manualTempView = findViewById(R.id.view_manual_temp);
        resetView = findViewById(R.id.view_reset);
        backImageButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        refreshImageButton.setOnClickListener(this);
        tempModeView.setOnClickListener(this);
        manualTempView.setOnClickListener(this);
        shutdownTimeView.setOnClickListener(this);
        resetView.setOnClickListener(this);
    }

    private void initData() {
        typeTextView.setText(TypeUtils.getType(device.getType()).getName());
        macTextView.setText(device.getMac());
        nameTextView.setText(device.getName());
        BaseUtils.tempModeList.clear();
        // Index 0 is manual and 1 auto, as the read (10023) and sendWriteCommand map them.
        BaseUtils.tempModeList.add(getString(R.string.text_manual));
        BaseUtils.tempModeList.add(getString(R.string.text_auto));
        BaseUtils.shutdownTimeList.clear();
        BaseUtils.shutdownTimeList.add(getString(R.string.text_20_minutes));
        BaseUtils.shutdownTimeList.add(getString(R.string.text_1_hour));
        BaseUtils.shutdownTimeList.add(getString(R.string.text_2_hour));
        BaseUtils.shutdownTimeList.add(getString(R.string.text_never_power_off));
        // Types 5 and above title the slope row as a K value, while dealCommand decides separately
        // how the number itself is formatted.
        if (device.getType() >= 5) {
            slopeTitleTextView.setText(R.string.text_k_value);
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores the click when ClickUtils.isFastClick returns true, so quick repeated taps do
        // not send a command twice.
        if (ClickUtils.isFastClick())
            return;
        if (v == backImageButton) {
            finish();
            return;
        }
        if (v == refreshImageButton) {
            showWaitingDialog(getString(R.string.tip_read_config));
            operate = 1;
            delayHandler.postDelayed(cmdTimeoutTask, 15000L);
            // Placeholders replace the previous values so the user can see which fields this read
            // has refilled.
            initReadView();
            sendReadCommand();
            return;
        }
        if (v == saveButton) {
            // Sends whatever the pickers and the temperature dialog currently hold; settings the
            // user did not touch keep the values from the last read.
            sendWriteCommand();
            return;
        }
        if (v == tempModeView) {
            tempModelOption.show();
            return;
        }
        if (v == manualTempView) {
            showTempDialog();
            return;
        }
        if (v == shutdownTimeView) {
            shutdownTimeOption.show();
            return;
        }
        if (v == resetView) {
            // Reset asks for confirmation first. The dialog cannot be dismissed by back or an
            // outside tap, and Cancel only closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.text_prompt_del));
            builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendResetCommand();
                }
            });
            builder.show();
            return;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so dealCommand can update views directly; both
     * event types share it, so a reply is handled the same way whichever type carries it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WiredCommonMessageEvent messageEvent) {
        String action = messageEvent.getCmd();
        Intent intent = messageEvent.getIntent();
        System.out.println("Device Setting WiredCommonMessageEvent = " + action);
        dealCommand(action, intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent messageEvent) {
        String action = messageEvent.getCmd();
        Intent intent = messageEvent.getIntent();
        System.out.println("Device Setting CommonMessageEvent =" + action);
        dealCommand(action, intent);
    }

    private void dealCommand(String action, Intent intent) {
        Log.i(TAG, "DeviceSettingActivity onReceive action=" + action);
        // Only events with this action are handled. A missing command extra reads as 0.
        if (action.equals("android.intent.action.main.BaseReceiver")) {
            int command = intent.getIntExtra("command", 0);
            Log.i(TAG, "DeviceSettingActivity onReceive command=" + command);
            if (command == BaseUtils.COMMAND_READ_DEVICE_SETTING_20) {
                // rate
                int rate = intent.getIntExtra("data", 0);
                Log.i(TAG, "DeviceSettingActivity onReceive data=" + rate);
                rateTextView.setText("" + rate);
            } else if (command == BaseUtils.COMMAND_READ_DEVICE_SETTING_22) {
                // address
                int address = intent.getIntExtra("data", 0);
                addrTextView.setText("" + address);
            } else if (command == BaseUtils.COMMAND_READ_DEVICE_SETTING_23) {
                // temperature mode
                int tempMode = intent.getIntExtra("data", 0);
                String modeString;
                // Any mode other than TEMP_MODE_AUTO counts as manual. The manual temperature row
                // is shown only in manual mode, and the picker is moved to match the mode.
                if (tempMode == TemperatureUtils.TEMP_MODE_AUTO) {
                    modeString = getString(R.string.text_auto);
                    selectedTempModelIndex = 1;
                    manualTempView.setVisibility(View.GONE);
                } else {
                    modeString = getString(R.string.text_manual);
                    selectedTempModelIndex = 0;
                    manualTempView.setVisibility(View.VISIBLE);
                }
                tempModeTextView.setText(modeString);
                tempModelOption.setSelectOptions(selectedTempModelIndex);
            } else if (command == BaseUtils.COMMAND_READ_DEVICE_SETTING_24) {
                // manual temperature
                float manualTempC = intent.getFloatExtra("data", 25.002f);
                nowTemp = manualTempC;
                // The value is kept even in auto mode, so a later save sends it again, but it is
                // shown only if reply 23 has already set manual. Example: reading 30.0 while in
                // auto sets nowTemp to 30.0 and leaves the row text unchanged.
                if (selectedTempModelIndex == 0)
                    manualTempTextView.setText(TemperatureUtils.getShowTemp(manualTempC));
            } else if (command == BaseUtils.COMMAND_READ_DEVICE_SETTING_76) {
                // auto shutdown time, the last value of a read
                int autoShutTime = intent.getIntExtra("data", 0);
                String autoShutTimeString;
                // Seconds map to picker indexes: 0 means never (3), 3600 one hour (1), 7200 two
                // hours (2). Any other value, such as 1800, falls to index 0, so a later save
                // writes 1200.
                if (autoShutTime == 0) {
                    autoShutTimeString =  BaseUtils.shutdownTimeList.get(3);
                    selectedShutdownTimeIndex = 3;
                } else if (autoShutTime == 3600) {
                    autoShutTimeString =  BaseUtils.shutdownTimeList.get(1);
                    selectedShutdownTimeIndex = 1;
                } else if (autoShutTime == 7200){
                    autoShutTimeString =  BaseUtils.shutdownTimeList.get(2);
                    selectedShutdownTimeIndex = 2;
                } else {
                    autoShutTimeString =  BaseUtils.shutdownTimeList.get(0);
                    selectedShutdownTimeIndex = 0;
                }
                shutdownTimeTextView.setText(autoShutTimeString);
                shutdownTimeOption.setSelectOptions(selectedShutdownTimeIndex);
                // As the last reply of a read, this one ends it by cancelling the timeout and
                // closing the waiting dialog; if it never arrives the timeout still fires, even
                // when every other field was filled.
                delayHandler.removeCallbacks(cmdTimeoutTask);
                dismissWaitingDialog();
                Toast.makeText(this, R.string.tip_read_config_success, Toast.LENGTH_SHORT).show();
            } else if (command == BaseUtils.COMMAND_READ_DEVICE_SETTING_50) {
                // slope or K value
                float slopeK = intent.getFloatExtra("data", 0);
                // Types 3 and 6 or above show the raw number. Other types show it as a percentage
                // through float concatenation, so 0.5 becomes "50.0%".
                if (device.getType() == 3 || device.getType() >= 6) {
                    slopeTextView.setText(slopeK + "");
                } else {
                    slopeTextView.setText((slopeK) * 100.0f + "%");
                }
            } else if (command == BaseUtils.COMMAND_WRITE_DEVICE_SETTING_78) {
                // configuration saved
                delayHandler.removeCallbacks(cmdTimeoutTask);
                // A save has a single reply, so it cancels the timeout and ends the wait at once.
                dismissWaitingDialog();
                Toast.makeText(this, R.string.tip_save_config_success, Toast.LENGTH_SHORT).show();
            } else if (command == BaseUtils.COMMAND_BLUETOOTH_DISCONNECT) {
                // A disconnect event closes the screen, whatever request is pending.
                finish();
            } else if(command == BaseUtils.COMMAND_READ_DEVICE_SETTING_RESET_CALLBACK) {
                // reset done
                delayHandler.removeCallbacks(cmdTimeoutTask);
                dismissWaitingDialog();
                Toast.makeText(this, R.string.text_reset_success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Prepares the wait for a full read and asks for it. The values come back as separate commands
     * (20, 22, 23, 24, 50, 76) handled in dealCommand, and 76 ends the wait.
     */
    private void sendReadCommand() {
        operate = 1;
        delayHandler.postDelayed(cmdTimeoutTask, 15000L);
        showWaitingDialog(getString(R.string.tip_read_config));

        Intent intent = new Intent();
        intent.setAction("android.intent.action.main.BaseReceiver");
        // read the whole configuration
        intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING);
        // The request goes on the same EventBus this activity subscribes to, and uses the action
        // string that dealCommand checks on replies.
        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
    }

    /**
     * Starts a reset with operate set to 3. COMMAND_READ_DEVICE_SETTING_RESET_CALLBACK ends it;
     * otherwise the timeout reports text_reset_timeout after 15 s.
     */
    private void sendResetCommand() {
        showWaitingDialog(getString(R.string.text_operating));
        operate = 3;
        delayHandler.postDelayed(cmdTimeoutTask, 15000L);

        Intent intent = new Intent();
        intent.setAction("android.intent.action.main.BaseReceiver");
        // reset the device
        intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_SETTING_RESET);
        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver",intent));
    }

    private void sendWriteCommand() {
        // Converts the picker index to seconds, the inverse of the reply-76 mapping: index 0 (or
        // any other index) gives 1200, 1 gives 3600, 2 gives 7200 and 3 gives 0 for never.
        int shutdownTime = 1200;
        if(selectedShutdownTimeIndex == 1) shutdownTime = 3600;
        else if(selectedShutdownTimeIndex == 2) shutdownTime = 7200;
        else if(selectedShutdownTimeIndex == 3)shutdownTime = 0;
        operate = 2;
        delayHandler.postDelayed(cmdTimeoutTask, 15000L);
        showWaitingDialog(getString(R.string.tip_save_config));

        Intent intent = new Intent();
        intent.setAction("android.intent.action.main.BaseReceiver");
        // write the configuration
        intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_SETTING);
        // nowTemp holds the converted value, since onClickAgree passes typed input through
        // getTempC before storing it.
        intent.putExtra("manualTemp", nowTemp);
        intent.putExtra("tempModel", selectedTempModelIndex == 1 ? TemperatureUtils.TEMP_MODE_AUTO : TemperatureUtils.TEMP_MODE_MANUAL);
        intent.putExtra("shutdownTime", shutdownTime);
        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
    }

    /**
     * Sets every field that a read refills to a placeholder; the manual temperature row uses a
     * shorter one.
     */
    private void initReadView() {
        rateTextView.setText("---");
        addrTextView.setText("---");
        slopeTextView.setText("---");
        tempModeTextView.setText("---");
        manualTempTextView.setText("--");
        shutdownTimeTextView.setText("---");
    }

    /**
     * Shared between showTempDialog and the agree and disagree handlers; both fields stay null
     * until the dialog is first shown.
     */
    private EditText tempEt;
    private Dialog dialog;

    private void showTempDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.dialog_temp, null);
        TextView titleTextView = dialogView.findViewById(R.id.tv_title);
        // Adds the current display unit to the layout's own title; for example, a unit string "F"
        // makes the title end in "(F)".
        titleTextView.setText(titleTextView.getText() + "(" + TemperatureUtils.getTempUnit() + ")");
        tempEt = dialogView.findViewById(R.id.et_temp);
        dialog = new AlertDialog.Builder(this).setView(dialogView).show();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // On a 1080 x 2340 screen the dialog becomes 864 px wide and 780 px high; multiplying
        // before dividing keeps the integer result exact.
        params.width = dm.widthPixels * 4 / 5;
        params.height = dm.heightPixels * 3 / 9;
        // With cancel disabled, only the dialog's own buttons can close it.
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Its public View-parameter signature is the one Android requires for a layout onClick
     * attribute. It returns early if the dialog was never shown.
     */
    public void onClickAgree(View view) {
        if (tempEt == null) {
            return;
        }
        try {
            // Input is read in the current display unit. getTempC converts it for nowTemp, while
            // the row shows the number as typed with its unit. Empty or non-numeric text throws
            // NumberFormatException, which keeps the dialog open and shows a hint.
            float temp = Float.parseFloat(tempEt.getText().toString());
            nowTemp = TemperatureUtils.getTempC(temp);
            manualTempTextView.setText(temp + TemperatureUtils.getTempUnit());
            dialog.dismiss();
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.text_input_correct_temp, Toast.LENGTH_LONG).show();
        }
    }

    public void onClickDisagree(View view) {
        dialog.dismiss();
    }

    /**
     * Builds the two pickers over the shared BaseUtils lists and preselects the current indexes.
     * Confirming a choice only updates the index and its label, and nothing is sent until save.
     */
    private void initPicker() {
        (tempModelOption = new OptionsPickerBuilder(DeviceSettingActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Only the first level, options1, is used, since each picker has a single list.
                selectedTempModelIndex = options1;
                String text = BaseUtils.tempModeList.get(options1);
                tempModeTextView.setText(text);
            }
        }).setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
            @Override
            public void onOptionsSelectChanged(int options1, int options2, int options3) {

            }
        }).setCancelText(getResources().getString(R.string.text_cancel))
                .setSubmitText(getResources().getString(R.string.text_confirm))
                .setItemVisibleCount(4)
                .isDialog(false)
                .build()).isDialog();

        // The list order must match the index meanings used by dealCommand and sendWriteCommand.
        tempModelOption.setPicker(BaseUtils.tempModeList);
        tempModelOption.setSelectOptions(selectedTempModelIndex);
        (shutdownTimeOption = new OptionsPickerBuilder(DeviceSettingActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                selectedShutdownTimeIndex = options1;
                String text = BaseUtils.shutdownTimeList.get(options1);
                shutdownTimeTextView.setText(text);
            }
        }).setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
            @Override
            public void onOptionsSelectChanged(int options1, int options2, int options3) {

            }
        }).setCancelText(getResources().getString(R.string.text_cancel))
                .setSubmitText(getResources().getString(R.string.text_confirm))
                .setItemVisibleCount(4)
                .isDialog(false)
                .build()).isDialog();
        // Indexes here follow the order of the shutdown labels added in initData, so 3 is the
        // "never" entry.
        shutdownTimeOption.setPicker(BaseUtils.shutdownTimeList);
        shutdownTimeOption.setSelectOptions(selectedShutdownTimeIndex);
    }
}
