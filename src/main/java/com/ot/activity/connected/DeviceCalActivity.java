/*
 * Guides a calibration of one stored device, found by the "mac" extra, and talks to the device
 * only through EventBus messages that carry an Intent with a "command" extra. The first press of
 * start shows a prompt and then polls the device once a second: a Timer thread hands off to a
 * main-thread Handler, which posts a read command, and each data reply reaches dealCommand and
 * then updateCalView. updateCalView matches each reading to a buffer and enables start once the
 * recent voltages are steady. After that, start writes the point, next moves to the following
 * point, ok saves and cancel aborts. calOperate records which write is pending, so its reply or
 * the shared 10-second cmdTimeoutTask is handled to match.
 */
package com.ot.activity.connected;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.base.MathUtils;
import com.gw.util.android.base.ThreadUtils;
import com.ot.R;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.DeviceCalBean;
import com.ot.common.bean.PhDataLog;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.event.CommonMessageEvent;
import com.ot.common.event.WiredCommonMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.common.utils.modbus.IEEE754Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 校准
 */
public class DeviceCalActivity extends BaseActivity {
    private static final String TAG = "TAG_DEVICE_CAL";
    private ImageButton backImageButton;
    private ImageButton modelButton;
    private DeviceModel device;
    private DeviceDao deviceDao;

    private ImageButton startButton;
    private ImageButton nextButton;
    private ImageButton okButton;
    private ImageButton cancelButton;
    private ImageButton switchButton;

    private TextView phTypeTextView;

    private static float[] usaVoStandard = {314.7f, 176.9f, 0f, -178.1f, -323.0f};
    private static float[] nistVoStandard = {314.7f, 176.9f, 7.7f, -129.0f, -323.0f};

    private RelativeLayout cal1View;
    private RelativeLayout cal2View;
    private RelativeLayout cal3View;
    private RelativeLayout cal4View;
    private RelativeLayout cal5View;

    private TextView num1TextView;
    private TextView num2TextView;
    private TextView num3TextView;
    private TextView num4TextView;
    private TextView num5TextView;

    private TextView ph1TextView;
    private TextView ph2TextView;
    private TextView ph3TextView;
    private TextView ph4TextView;
    private TextView ph5TextView;

    private TextView status1TextView;
    private TextView status2TextView;
    private TextView status3TextView;
    private TextView status4TextView;
    private TextView status5TextView;

    private TextView voltage1TextView;
    private TextView voltage2TextView;
    private TextView voltage3TextView;
    private TextView voltage4TextView;
    private TextView voltage5TextView;

    private TextView temperatureTextView;
    private TextView temperatureUnitTextView;

    private ImageView read1ImageView;
    private ImageView read2ImageView;
    private ImageView read3ImageView;
    private ImageView read4ImageView;
    private ImageView read5ImageView;

    private ImageView check1ImageView;
    private ImageView check2ImageView;
    private ImageView check3ImageView;
    private ImageView check4ImageView;
    private ImageView check5ImageView;

    /**
     * Carries only cmdTimeoutTask. removeCallbacks on it drops every pending post of that
     * Runnable, so repeated writes never leave a stale timeout once a reply arrives.
     */
    private final Handler delayHandler = new Handler();
    /**
     * Either 1 or 2, toggled by the switch button. It is passed to BaseUtils.getPH and used as a
     * 1-based index into BaseUtils.phModeList.
     */
    private int selectedModel = 1;      //适用模式
    /**
     * Stays 0 until the first start press sets it to 1. Only the next dialog raises it, and next
     * is enabled only while it is below 3, so it stays within 1 to 3.
     */
    private int calIndex = 0;            //1-5标二值
    /**
     * Read when a COMMAND_WRITE_DEVICE_CAL reply or cmdTimeoutTask arrives, to decide which
     * outcome to show. It is 0 before any write.
     */
    private int calOperate = 0;          //1-校准，2-保存，4-取消
    /**
     * Readings, newest first, because updateCalView inserts at index 0. It is capped in
     * updateCalView and cleared whenever the steadiness count must restart.
     */
    private List<PhDataLog> logList = new ArrayList<PhDataLog>();
    /**
     * Gets one bean per completed point. updateCalView reads it to reject a buffer already used by
     * an earlier point.
     */
    private List<DeviceCalBean> calBeanList = new ArrayList<DeviceCalBean>();
    private int operate = 0;
    /**
     * Buffer number (1 to 5) of the last reading that matched a buffer. It is copied into the
     * point's bean when the device confirms the write.
     */
    private int calPhIndex = 0;

    /**
     * Both titles end in a full-width colon and serve as prefixes for the row labels that
     * updateCalView rewrites on each reading.
     */
    private String nameTitle = "";   //名称
    private String valueTitle = "";  //单位

    /**
     * While false, start begins polling. Once true, every start press writes the current point
     * instead.
     */
    private boolean isStart = false;
    /**
     * Tells ok whether the current calIndex has already been calibrated, which sets the index that
     * the save command sends.
     */
    private boolean isCalFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_activity_device_cal);
        // Keeps the screen awake for the whole polling session, which can last many seconds per
        // point.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        String mac = getIntent().getStringExtra("mac");
        // Leaves early when there is no mac or no stored device. readTimer is a field initializer,
        // so onDestroy's cancel still has a Timer to act on.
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

        backImageButton = findViewById(R.id.ib_back);
        phTypeTextView = findViewById(R.id.tv_ph_type);
        switchButton = findViewById(R.id.ib_switch);

        cal1View = findViewById(R.id.view_cal1);
        cal2View = findViewById(R.id.view_cal2);
        cal3View = findViewById(R.id.view_cal3);
        cal4View = findViewById(R.id.view_cal4);
        cal5View = findViewById(R.id.view_cal5);

        num1TextView = findViewById(R.id.tv_num1);
        num2TextView = findViewById(R.id.tv_num2);
        num3TextView = findViewById(R.id.tv_num3);
        num4TextView = findViewById(R.id.tv_num4);
        num5TextView = findViewById(R.id.tv_num5);

        ph1TextView = findViewById(R.id.tv_ph1);
        ph2TextView = findViewById(R.id.tv_ph2);
        ph3TextView = findViewById(R.id.tv_ph3);
        ph4TextView = findViewById(R.id.tv_ph4);
        ph5TextView = findViewById(R.id.tv_ph5);

        voltage1TextView = findViewById(R.id.tv_voltage1);
        voltage2TextView = findViewById(R.id.tv_voltage2);
        voltage3TextView = findViewById(R.id.tv_voltage3);
        voltage4TextView = findViewById(R.id.tv_voltage4);
        voltage5TextView = findViewById(R.id.tv_voltage5);

        temperatureTextView = findViewById(R.id.tv_temperature);
        temperatureUnitTextView = findViewById(R.id.tv_temperature_unit);

        if (TemperatureUtils.tempUnit == TemperatureUtils.TEMP_F) {
            temperatureUnitTextView.setText("℉");
        } else {
            temperatureUnitTextView.setText("℃");
        }

        status1TextView = findViewById(R.id.tv_status1);
        status2TextView = findViewById(R.id.tv_status2);
        status3TextView = findViewById(R.id.tv_status3);
        status4TextView = findViewById(R.id.tv_status4);
        status5TextView = findViewById(R.id.tv_status5);

        modelButton = findViewById(R.id.ib_model);
        startButton = findViewById(R.id.ib_start);
        nextButton = findViewById(R.id.ib_next);
        okButton = findViewById(R.id.ib_ok);
        cancelButton = findViewById(R.id.ib_cancel);

        read1ImageView = findViewById(R.id.iv_ready1);
        read2ImageView = findViewById(R.id.iv_ready2);
        read3ImageView = findViewById(R.id.iv_ready3);
        read4ImageView = findViewById(R.id.iv_ready4);
        read5ImageView = findViewById(R.id.iv_ready5);

        check1ImageView = findViewById(R.id.iv_check1);
        check2ImageView = findViewById(R.id.iv_check2);
        check3ImageView = findViewById(R.id.iv_check3);
        check4ImageView = findViewById(R.id.iv_check4);
        check5ImageView = findViewById(R.id.iv_check5);

        // Next and ok stay disabled until a calibration reply confirms a point.
        nextButton.setEnabled(false);
        okButton.setEnabled(false);


        backImageButton.setOnClickListener(this);
        modelButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);

        // Name and unit come from the device type and stay fixed for the rest of the session.
        nameTitle = TypeUtils.getType(device.getType()).getName() + "：";
        valueTitle = TypeUtils.getType(device.getType()).getDataUnit() + "：";

        ph1TextView.setText(nameTitle);
        ph2TextView.setText(nameTitle);
        ph3TextView.setText(nameTitle);
        ph4TextView.setText(nameTitle);
        ph5TextView.setText(nameTitle);

        voltage1TextView.setText(valueTitle);
        voltage2TextView.setText(valueTitle);
        voltage3TextView.setText(valueTitle);
        voltage4TextView.setText(valueTitle);
        voltage5TextView.setText(valueTitle);


    }

    @Override
    public void onClick(View v) {
        // 连续点击判断
        if (ClickUtils.isFastClick()) {
            return;
        }


        if (v == backImageButton) {
            finish();
        } else if (v == modelButton) {
            // Hands the same device over to the manual calibration screen and closes this one.
            Intent intent = new Intent(this, DeviceCalManualActivity.class);
            intent.putExtra("mac", device.getMac());
            startActivity(intent);
            finish();
        } else if (v == startButton) {
            // The model button stays hidden for the rest of the session once start has been
            // pressed.
            modelButton.setVisibility(View.GONE);
            // First press: set up point 1 and start polling. Later presses skip this block and
            // write the point.
            if (!isStart) {
                isStart = true;
                calIndex = 1;
                logList.clear();

                // The controls are locked so the mode cannot change mid-session. updateCalView
                // re-enables start once a reading is steady.
                okButton.setEnabled(false);
                startButton.setEnabled(false);
                switchButton.setEnabled(false);
                modelButton.setEnabled(false);

                startButton.setBackgroundResource(R.drawable.selector_menu_cal);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(R.string.text_cal_prompt);
                builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Polling starts only after the prompt is confirmed: the first poll comes
                        // after 500 ms, then one every 1000 ms. readTask can be scheduled only
                        // once, so later points build a new task.
                        readTimer.schedule(readTask, 500, 1000);
                    }
                });
                builder.show();

                // Highlights row 1 as the active point.
                cal1View.setBackgroundColor(getResources().getColor(R.color.colorMain));
                num1TextView.setBackground(getResources().getDrawable(R.drawable.tag_shape));
                return;
            }

            // Second and later presses: write the current point and wait up to 10 seconds for the
            // reply.
            showWaitingDialog(getString(R.string.tip_caling));
            delayHandler.postDelayed(cmdTimeoutTask, 10000);
            calOperate = 1;
            // Polling stops first, so logList.get(0) stays the reading that made start enabled.
            readTimer.cancel();

            int[] phDatas = new int[2];
            int[] voDatas = new int[2];

            // The newest reading. Its ph2 holds the buffer value that updateCalView set when it
            // matched.
            PhDataLog phDataLog = logList.get(0);

            System.out.println("vo----------------" + phDataLog.getVo());
            // Each float is turned into four IEEE 754 bytes and sent as two ints. The int built
            // from bytes 2 and 3 comes first, then the one from bytes 0 and 1, for both pH and
            // voltage.
            byte[] phDatasBytes = IEEE754Utils.singleToBytes(phDataLog.getPh2());
            byte[] voDatasBytes = IEEE754Utils.singleToBytes(phDataLog.getVo());
            Intent intent = new Intent();
            intent.setAction("android.intent.action.main.BaseReceiver");
            intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL_PH);
            intent.putExtra("operate", 1);
            intent.putExtra("index", calIndex);

            phDatas[0] = MathUtils.getInteger(phDatasBytes[2], phDatasBytes[3]);
            phDatas[1] = MathUtils.getInteger(phDatasBytes[0], phDatasBytes[1]);

            intent.putExtra("phDatas", phDatas);

            voDatas[0] = MathUtils.getInteger(voDatasBytes[2], voDatasBytes[3]);
            voDatas[1] = MathUtils.getInteger(voDatasBytes[0], voDatasBytes[1]);

            intent.putExtra("voDatas", voDatas);

            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
        } else if (v == nextButton) {
            // Both buttons stay off until the next point's calibration reply comes back.
            nextButton.setEnabled(false);
            okButton.setEnabled(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.text_cal_prompt);
            builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The index moves on only when the prompt is confirmed. isCalFinish turns
                    // false because the new point has not been written yet.
                    calIndex++;
                    isCalFinish = false;

                    RelativeLayout relativeLayout = null;
                    TextView textView = null;
                    // Picks the row for the new index and highlights it like row 1.
                    if (calIndex == 1) {
                        relativeLayout = cal1View;
                        textView = num1TextView;
                    } else if (calIndex == 2) {
                        relativeLayout = cal2View;
                        textView = num2TextView;
                    } else if (calIndex == 3) {
                        relativeLayout = cal3View;
                        textView = num3TextView;
                    } else if (calIndex == 4) {
                        relativeLayout = cal4View;
                        textView = num4TextView;
                    } else if (calIndex == 5) {
                        relativeLayout = cal5View;
                        textView = num5TextView;
                    }
                    relativeLayout.setBackgroundColor(getResources().getColor(R.color.colorMain));
                    textView.setBackground(getResources().getDrawable(R.drawable.tag_shape));


                    // A cancelled Timer and an already scheduled TimerTask cannot be reused, so
                    // both are replaced. Clearing logList makes the steadiness window count only
                    // readings taken in the new buffer.
                    readTimer.cancel();
                    logList.clear();
                    readTimer = new Timer();
                    readTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                        }
                    };
                    readTimer.schedule(readTask, 500, 1000);
                }
            });
            builder.show();
        } else if (v == okButton) {
            // A save command carries the number of points already written.
            calOperate = 2;
            readTimer.cancel();

            Intent intent = new Intent();
            intent.setAction("android.intent.action.main.BaseReceiver");
            intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL_PH);
            intent.putExtra("operate", 2);
            // The index is calIndex when the current point is written, otherwise the one before.
            // For example, calIndex 3 with isCalFinish false sends 2.
            if (isCalFinish) {
                intent.putExtra("index", calIndex);
            } else {
                intent.putExtra("index", calIndex - 1);
            }
            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

            showWaitingDialog(getString(R.string.text_saving));
            delayHandler.postDelayed(cmdTimeoutTask, 10000);
        } else if (v == cancelButton) {

            showWaitingDialog(getString(R.string.text_operating));
            // Polling is stopped before the cancel command is sent. The sleep runs on the main
            // thread, so the UI is held for that second. A fresh Timer lets a start after an
            // unanswered cancel schedule the first point's task.
            readTimer.cancel();
            readTimer = new Timer();
            ThreadUtils.sleep(1000);

            // Set after the sleep, so a timeout shows the operate-failure text. The reply itself
            // arrives as COMMAND_WRITE_DEVICE_CAL_CANCEL_CALLBACK whatever calOperate holds.
            calOperate = 4;
            Intent intent = new Intent();
            intent.setAction("android.intent.action.main.BaseReceiver");
            intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL_CANCEL);
            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

            delayHandler.postDelayed(cmdTimeoutTask, 10000);
        } else if (v == switchButton) {
            // The mode flips between 1 and 2, and the label shows the matching entry of
            // phModeList. The switch is disabled once start is pressed.
            if (selectedModel == 1) {
                selectedModel = 2;
            } else {
                selectedModel = 1;
            }

            String title = BaseUtils.phModeList.get(selectedModel - 1);
            phTypeTextView.setText(title);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread so it posts no further read commands after the screen closes.
        readTimer.cancel();
    }

    /**
     * Wired and ordinary events both go to dealCommand and are handled the same way, on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final WiredCommonMessageEvent messageEvent) {
        String cmd = messageEvent.getCmd();
        Intent intent = messageEvent.getIntent();
        dealCommand(intent, cmd);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final CommonMessageEvent messageEvent) {
        String cmd = messageEvent.getCmd();
        Intent intent = messageEvent.getIntent();
        dealCommand(intent, cmd);
    }

    /**
     * Acts only on the BaseReceiver action and then branches on the "command" extra. Any other
     * command value is ignored.
     */
    private void dealCommand(Intent intent, String action) {
        if (action.equals("android.intent.action.main.BaseReceiver")) {
            int command = intent.getIntExtra("command", 0);
            Log.i(TAG, "DeviceSettingActivity onReceive command=" + command);
            // A polled reading. Any missing extra is read as 0.
            if (command == BaseUtils.COMMAND_READ_DEVICE_DATA_CALLBACK) {
                float data = intent.getFloatExtra("data", 0.0f);
                float temp = intent.getFloatExtra("temp", 0.0f);
                float vo = intent.getFloatExtra("vo", 0.0f);

                Log.i(TAG, "DeviceCalActivity onReceive temp ="+temp);
                PhDataLog log = new PhDataLog(data, temp, vo);
                updateCalView(log);
            } else if (command == BaseUtils.COMMAND_WRITE_DEVICE_CAL) {
                Log.i(TAG, "logList----3========================" + logCounter++);

                // A reply to the point write sent from the start button.
                if (calOperate == 1) {

                    // When logList is empty the reply is ignored, and the waiting dialog and
                    // timeout stay up. A success clears logList, so a repeated reply for the same
                    // point is dropped here.
                    if (!logList.isEmpty()) {
                        okButton.setEnabled(true);
                        // Next is offered only after points 1 and 2, so at most three points are
                        // taken in this flow.
                        if (calIndex < 3) {
                            nextButton.setEnabled(true);
                        }
                        startButton.setEnabled(false);

                        TextView textView = null;
                        ImageView imageView = null;
                        if (calIndex == 1) {
                            textView = status1TextView;
                            imageView = read1ImageView;
                        } else if (calIndex == 2) {
                            textView = status2TextView;
                            imageView = read2ImageView;
                        } else if (calIndex == 3) {
                            textView = status3TextView;
                            imageView = read3ImageView;
                        } else if (calIndex == 4) {
                            textView = status4TextView;
                            imageView = read4ImageView;
                        } else if (calIndex == 5) {
                            textView = status5TextView;
                            imageView = read5ImageView;
                        }

                        // This status branch sets a row for calIndex 1 to 5 only.
                        textView.setText(R.string.tip_already_cal);
                        textView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        isCalFinish = true;

                        Log.i(TAG, "logList----1===" + logList.size());
                        // The bean takes the newest reading: ph holds the measured data, and
                        // phIndex holds the buffer that updateCalView matched.
                        PhDataLog log = logList.get(0);
                        DeviceCalBean calBean = new DeviceCalBean();
                        calBean.setIndex(calIndex);
                        calBean.setVo(log.getVo());
                        calBean.setTemp(log.getTemp());
                        calBean.setPh(log.getData());

                        calBean.setPhIndex(calPhIndex);
                        calBeanList.add(calBean);

                        // Polling stays stopped until next is confirmed. Clearing logList also
                        // makes any duplicate reply hit the empty check above.
                        logList.clear();
                        readTimer.cancel();


                        dismissWaitingDialog();
                        delayHandler.removeCallbacks(cmdTimeoutTask);
                    }

                } else if (calOperate == 2) {
                    dismissWaitingDialog();
                    delayHandler.removeCallbacks(cmdTimeoutTask);

                    float data = intent.getFloatExtra("data", 0.0f);
                    float d1 = intent.getFloatExtra("d1", -1f);
                    float d2 = intent.getFloatExtra("d2", -1f);
                    float d3 = intent.getFloatExtra("d3", -1f);

                    // The result is the "data" extra to two decimals followed by a percent sign,
                    // so 98.456 shows as "98.46%".
                    String message = getString(R.string.tip_cal_result_ph) + String.format("%.2f", data) + "%";
                    showConfirmDialog(message, getString(R.string.text_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            } else if (command == BaseUtils.COMMAND_WRITE_DEVICE_CAL_CANCEL_CALLBACK) {
                dismissWaitingDialog();
                dismissResultDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);
                finish();
            } else if (command == BaseUtils.COMMAND_BLUETOOTH_DISCONNECT) {
                dismissWaitingDialog();
                dismissResultDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);
                finish();
            }
        }
    }

    /**
     * Fires 10 seconds after a write unless a reply removed it. When calOperate is 0 it changes
     * nothing, and the waiting dialog stays open.
     */
    private Runnable cmdTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (calOperate == 1 || calOperate == 2) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.tip_cal_fail));
            } else if (calOperate == 4) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.text_operate_fail));
            }
        }
    };

    /**
     * Used for the first point only. Any cancel() makes it unusable, so later points replace both
     * this field and readTask, and the cancel button replaces this field.
     */
    private Timer readTimer = new Timer();
    /**
     * Runs on the Timer thread, so it only signals the main-thread handler instead of touching
     * views.
     */
    private TimerTask readTask = new TimerTask() {
        @Override
        public void run() {
            handler.sendEmptyMessage(1);
        }
    };

    /**
     * Built on the thread that creates the activity, so sendReadCommand and its EventBus post run
     * there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                sendReadCommand();
            }
        }
    };

    /**
     * Asks for one reading. The answer returns as COMMAND_READ_DEVICE_DATA_CALLBACK through
     * dealCommand.
     */
    private void sendReadCommand() {
        operate = 1;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.main.BaseReceiver");
        intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_DATA);
        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));

    }

    int logCounter = 1;

    /**
     * Runs once per polled reading. It records the reading, tries to match it to a buffer, decides
     * whether the latest voltages are steady enough, and then updates the active row's labels and
     * icons and the start button.
     */
    private void updateCalView(PhDataLog log) {
        // The temperature label shows every reading, whether or not it matches a buffer.
        temperatureTextView.setText("" + TemperatureUtils.getTemp(log.getTemp()));

        // Newest reading goes first, so index 0 is always the latest and the window below starts
        // with it.
        logList.add(0, log);

        TextView textView = null;
        TextView voltageTextView = null;
        ImageView imageView = null;
        ImageView checkImageView = null;
        // Picks the views of the active row. Only calIndex 1 to 5 selects one.
        if (calIndex == 1) {
            textView = ph1TextView;
            voltageTextView = voltage1TextView;
            imageView = read1ImageView;
            checkImageView = check1ImageView;
        } else if (calIndex == 2) {
            textView = ph2TextView;
            voltageTextView = voltage2TextView;
            imageView = read2ImageView;
            checkImageView = check2ImageView;
        } else if (calIndex == 3) {
            textView = ph3TextView;
            voltageTextView = voltage3TextView;
            imageView = read3ImageView;
            checkImageView = check3ImageView;
        } else if (calIndex == 4) {
            textView = ph4TextView;
            voltageTextView = voltage4TextView;
            imageView = read4ImageView;
            checkImageView = check4ImageView;
        } else if (calIndex == 5) {
            textView = ph5TextView;
            voltageTextView = voltage5TextView;
            imageView = read5ImageView;
            checkImageView = check5ImageView;
        }

        // Buffers 1 to 5 of the current mode are tried at the reading's temperature, and the first
        // one BaseUtils.check accepts wins. If buffer 3 is the first accepted, phIndex and
        // calPhIndex become 3 and ph2 takes that buffer's value. If none is accepted, phIndex ends
        // at 0.
        int phIndex = 0;
        for (int i = 1; i <= 5; i++) {
            phIndex = i;
            double ph = BaseUtils.getPH(selectedModel, i, log.getTemp());
            if (BaseUtils.check(ph, log.getTemp(), log.getVo())) {
                calPhIndex = i;
                log.setPh2((float) ph);
                break;
            }

            phIndex = 0;
        }
        boolean isReady = false;

        // Readiness needs at least this many readings in logList, newest first.
        int middleCount = BaseUtils.calTestTimes + BaseUtils.calWaitTimes;
        if (phIndex > 0) {
            float minVo = 100000000;
            float maxVo = -100000000;

            // i counts the entries visited, up to middleCount, but min and max use only the first
            // calTestTimes of them. If calTestTimes were 5 and calWaitTimes 3, the spread would
            // cover the 5 newest readings and at least 8 readings would have to exist.
            int i = 0;
            for (PhDataLog phDataLog : logList) {
                float vo = phDataLog.getVo();

                if (i < BaseUtils.calTestTimes && maxVo < vo) {
                    maxVo = vo;
                }

                if (i < BaseUtils.calTestTimes && minVo > vo) {
                    minVo = vo;
                }

                i++;
                if (i >= middleCount) {
                    break;
                }
            }

            // Drops the oldest reading once the list reaches middleCount plus 10, so it stays
            // bounded while still filling the window.
            if (logList.size()>=middleCount+10){
                logList.remove(logList.size()-1);
            }
            // From the second point on, a buffer already stored in calBeanList turns phIndex into
            // -1, which blocks readiness and shows the repeat message.
            if (calIndex > 1) {
                for (DeviceCalBean deviceCalBean : calBeanList) {
                    if (deviceCalBean.getPhIndex() == phIndex) {
                        phIndex = -1;
                        break;
                    }
                }
            }

            // The allowed voltage spread depends on the device type: 60 for type 1, 2 for types 2
            // to 4, and 10 for types 5 and 6. Any other type is never ready.
            int type = device.getType();
            if (type == 1) {
                if (i >= middleCount && (maxVo - minVo) <= 60 && phIndex > 0) {
                    isReady = true;
                }
            } else if (type == 2) {
                if (i >= middleCount && (maxVo - minVo) <= 2f && phIndex > 0) {
                    isReady = true;
                }
            } else if (type == 3) {
                if (i >= middleCount && (maxVo - minVo) <= 2f && phIndex > 0) {
                    isReady = true;
                }
            } else if (type == 4) {
                if (i >= middleCount && (maxVo - minVo) <= 2f && phIndex > 0) {
                    isReady = true;
                }
            } else if (type == 5 || type == 6) {
                if (i >= middleCount && (maxVo - minVo) <= 10f && phIndex > 0) {
                    isReady = true;
                }
            }
        }

        System.out.println("isReady---"+isReady);
        // A steady, matched, unused buffer enables start, shows the ready icon and hides the
        // checking animation.
        if (isReady) {
            startButton.setEnabled(true);
            imageView.setVisibility(View.VISIBLE);
            checkImageView.setVisibility(View.GONE);
        } else {
            startButton.setEnabled(false);
            // When readiness was just lost, the readings are cleared so a full window has to build
            // up again.
            if (imageView.getVisibility() == View.VISIBLE) {
                logList.clear();
            }
            imageView.setVisibility(View.GONE);

            // The animation starts only when the checking icon first appears, not on every
            // reading.
            if (checkImageView.getVisibility() != View.VISIBLE) {
                checkImageView.setVisibility(View.VISIBLE);

                AnimationDrawable animationDrawable = (AnimationDrawable) checkImageView.getBackground();
                //获取动画资源并播放
                animationDrawable.start();
            }
        }

        // The label shows the matched buffer value, a repeat message for -1, or an error message
        // when no buffer matched. The voltage label always shows the raw reading.
        if (phIndex > 0) {
            textView.setText(nameTitle + log.getPh2());
        } else if (phIndex == -1) {
            textView.setText(R.string.tip_buffer_repeat);
        } else {
            textView.setText(R.string.tip_buffer_error);
        }
        voltageTextView.setText(valueTitle + log.getVo());
    }


}
