/*
 * Runs a step-by-step manual calibration screen for one stored device, found by the "mac" extra,
 * with one to five calibration points depending on the device type. Once a point is started, a
 * Timer fires every period ms and, through a main-thread handler, posts a data-read request on the
 * EventBus. Each reply goes through dealCommand into updateCalView, which keeps the newest samples
 * in logList and shows whether the reading is stable. A second press of the start button sends the
 * newest sample and the point's target as a calibration write, next moves to the following point,
 * OK sends a save, and cancel sends a cancel request. Calibration, save, cancel and default-read
 * requests set calOperate and post cmdTimeoutTask; the matching reply removes it, and otherwise it
 * reports a failure chosen by calOperate.
 */
package com.ot.activity.connected;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class DeviceCalManualActivity extends BaseActivity {

    private static final String TAG = "TAG_DEVICE_CAL";
    private ImageButton backImageButton;
    private TextView phTypeTextView;
    private ImageButton switchButton;

    private ImageButton modelButton;
    private ImageButton startButton;
    private ImageButton nextButton;
    private ImageButton okButton;
    private ImageButton cancelButton;

    /**
     * Row containers for points 1 to 5; the active point's row gets the main colour when that
     * point starts.
     */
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

    /**
     * Point labels; each row's tag holds the point's target value as a Double, which updateCalView
     * casts and copies into every new sample.
     */
    private TextView ph1TextView;
    private TextView ph2TextView;
    private TextView ph3TextView;
    private TextView ph4TextView;
    private TextView ph5TextView;

    private TextView ph1DefaultTextView;
    private TextView ph2DefaultTextView;
    private TextView ph3DefaultTextView;
    private TextView ph4DefaultTextView;
    private TextView ph5DefaultTextView;

    /**
     * Show the latest raw reading of the active point, prefixed by valueTitle, except for type 4,
     * where they stay blank.
     */
    private TextView voltage1TextView;
    private TextView voltage2TextView;
    private TextView voltage3TextView;
    private TextView voltage4TextView;
    private TextView voltage5TextView;
    private TextView temperatureTextView;
    private TextView temperatureUnitTextView;


    /**
     * Become visible with the "already calibrated" text once the device acknowledges that point.
     */
    private TextView status1TextView;
    private TextView status2TextView;
    private TextView status3TextView;
    private TextView status4TextView;
    private TextView status5TextView;

    /**
     * "Ready" icons, shown while the active point's reading is stable.
     */
    private ImageView read1ImageView;
    private ImageView read2ImageView;
    private ImageView read3ImageView;
    private ImageView read4ImageView;
    private ImageView read5ImageView;


    /**
     * "Checking" icons, whose background must be an AnimationDrawable because updateCalView casts
     * it and starts it.
     */
    private ImageView check1ImageView;
    private ImageView check2ImageView;
    private ImageView check3ImageView;
    private ImageView check4ImageView;
    private ImageView check5ImageView;

    /**
     * device is set once in onCreate; the activity finishes before any other use when the mac
     * extra or the stored record is missing.
     */
    private DeviceDao deviceDao;
    private DeviceModel device;
    /**
     * Used only to post and remove cmdTimeoutTask.
     */
    private Handler delayHandler = new Handler();
    /**
     * Active point, 1 to 5. It stays 0 until the first start sequence sets it to 1, and it is
     * raised by one on each confirmed next.
     */
    private int calIndex = 0;
    /**
     * Also decides which failure text cmdTimeoutTask shows and whether a COMMAND_WRITE_DEVICE_CAL
     * reply is read as a calibration or a save result; 0 means no request is pending.
     */
    private int calOperate = 0;//1校准 2保存数据 3读取默认数据 4恢复出厂默认
    /**
     * Samples for the active point, newest first (updateCalView inserts at index 0), trimmed to at
     * most calTestTimes + calWaitTimes + 9 entries.
     */
    private List<PhDataLog> logList = new ArrayList<>();

    private List<DeviceCalBean> calBeanList = new ArrayList<>();
    /**
     * Label prefixes from the device type, built in onCreate and reused for every row.
     */
    private String nameTitle = "";
    private String valueTitle = "";

    /**
     * Which of the five default values the next default-read reply belongs to; it goes back to 1
     * whenever cmdTimeoutTask runs.
     */
    private int readDefaultIndex = 1;
    private final float[] defaultDataArray = new float[]{0f, 0f, 0f, 0f, 0f};//读取的5组默认数据
    /**
     * False until the first start sequence; after that every start press sends a calibration for
     * the current point. Only the input dialog's cancel button sets it back to false.
     */
    private boolean isStart = false;
    /**
     * True once the device has acknowledged the current point; OK uses it to decide whether to
     * save calIndex or calIndex - 1.
     */
    private boolean isCalFinish = false;

    /**
     * Device type codes compared against device.getType().
     */
    private final int type4 = 4;
    private final int type3 = 3;
    private final int type2 = 2;
    private final int type6 = 6;
    private final int type1 = 1;
    /**
     * Sampling interval in ms; onCreate raises it to 2000 for types 6 and above.
     */
    private int period = 1000;//采集数据间隔时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_activity_device_cal_manual);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));
        // Without a MAC there is no device to calibrate, so the screen closes at once.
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
        // Example: a type 6 device is sampled every 2000 ms, a type 4 device every 1000 ms.
        if (device.getType() >= 6) {
            period = 2 * 1000;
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

        //温度单位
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

        // Both stay disabled until dealCommand handles the first calibration acknowledgement.
        nextButton.setEnabled(false);
        okButton.setEnabled(false);

        backImageButton.setOnClickListener(this);
        modelButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);

        // Only type 1 offers the switch to DeviceCalActivity.
        if (device.getType() == 1) {
            modelButton.setVisibility(View.VISIBLE);
        }

        //初始化校准单位
        nameTitle = TypeUtils.getType(device.getType()).getName() + "：";
        // Type 6 rows show "1/R：" before the reading instead of the type's data unit.
        valueTitle = TypeUtils.getType(device.getType()).getDataUnit() + "：";
        if (device.getType() == type6) {
            valueTitle = "1/R：";
        }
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

        // Type 4 keeps rows 1 and 2 and types 2 and 6 keep only row 1. Their voltage labels start
        // blank; types 2 and 6 get valueTitle plus the reading once samples arrive, while type 4
        // stays blank.
        if (device.getType() == type4) {
            voltage1TextView.setText("");
            voltage2TextView.setText("");
            voltage3TextView.setText("");
            voltage4TextView.setText("");
            voltage5TextView.setText("");
            findViewById(R.id.cv_3).setVisibility(View.GONE);
            findViewById(R.id.cv_4).setVisibility(View.GONE);
            findViewById(R.id.cv_5).setVisibility(View.GONE);
        } else if (device.getType() == type2) {
            voltage1TextView.setText("");
            voltage2TextView.setText("");
            voltage3TextView.setText("");
            voltage4TextView.setText("");
            voltage5TextView.setText("");
            findViewById(R.id.cv_2).setVisibility(View.GONE);
            findViewById(R.id.cv_3).setVisibility(View.GONE);
            findViewById(R.id.cv_4).setVisibility(View.GONE);
            findViewById(R.id.cv_5).setVisibility(View.GONE);
            // The single type 2 row gets a fixed label in place of the name prefix.
            ph1TextView.setText(R.string.text_220_cal);
        } else if (device.getType() == type6) {
            voltage1TextView.setText("");
            voltage2TextView.setText("");
            voltage3TextView.setText("");
            voltage4TextView.setText("");
            voltage5TextView.setText("");
            findViewById(R.id.cv_2).setVisibility(View.GONE);
            findViewById(R.id.cv_3).setVisibility(View.GONE);
            findViewById(R.id.cv_4).setVisibility(View.GONE);
            findViewById(R.id.cv_5).setVisibility(View.GONE);
            // The type 6 row label depends on the device's K setting.
            ph1TextView.setText(TypeUtils.getType6ShowCalByK(device.getK()) + getString(R.string.text_solution_cal));
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores a click that comes too soon after the previous one, so a double tap cannot start
        // two dialogs or send two commands.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == backImageButton) {
            finish();
        } else if (v == modelButton) {
            // Hands the same MAC to the other calibration screen and closes this one, so only one
            // calibration screen stays open.
            Intent intent = new Intent(this, DeviceCalActivity.class);
            intent.putExtra("mac", device.getMac());
            startActivity(intent);
            finish();
        } else if (v == startButton) {
            // The start button does two jobs: the first press sets up point 1 and starts sampling;
            // every later press sends a calibration for the current point.
            if (!isStart) {
                isStart = true;
                // Type 4 uses fixed targets, so it needs no input dialog.
                if (device.getType() == type4) {
                    modelButton.setVisibility(View.GONE);
                    try {
                        // Point 1 begins with an empty sample list, so stability has to be built
                        // up from scratch; start stays disabled until updateCalView finds the
                        // reading stable.
                        calIndex = 1;
                        logList.clear();
                        okButton.setEnabled(false);
                        startButton.setEnabled(false);
                        switchButton.setEnabled(false);
                        modelButton.setEnabled(false);
                        startButton.setBackgroundResource(R.drawable.selector_menu_cal);
                        AlertDialog.Builder promptBuilder = new AlertDialog.Builder(this);
                        promptBuilder.setCancelable(false);
                        promptBuilder.setTitle(R.string.text_cal_prompt);
                        promptBuilder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reading starts only after the prompt is confirmed: first after
                                // 500 ms, then every period ms. This uses the task made at field
                                // init, which accepts a single schedule call, and the timer made
                                // there or by the cancel button. Later points go through the next
                                // button, which replaces both.
                                readTimer.schedule(readTask, 500, period);
                            }
                        });
                        promptBuilder.show();
                        cal1View.setBackgroundColor(getResources().getColor(R.color.colorMain));
                        num1TextView.setBackground(getResources().getDrawable(R.drawable.tag_shape));
                        ph1TextView.setText(nameTitle + getString(R.string.text_100_o2));
                        // Stored as a Double because updateCalView casts the tag to double for
                        // every sample.
                        ph1TextView.setTag(8.25);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Types 2 and 6 set no target tag; updateCalView uses 0 for them. Type 6 has a
                    // single point, so its next button is hidden.
                    if (device.getType() == type2 || device.getType() == type6) {
                        modelButton.setVisibility(View.GONE);
                        if (device.getType() == type6) {
                            nextButton.setVisibility(View.GONE);
                        }
                        try {
                            calIndex = 1;
                            logList.clear();
                            okButton.setEnabled(false);
                            startButton.setEnabled(false);
                            switchButton.setEnabled(false);
                            modelButton.setEnabled(false);
                            startButton.setBackgroundResource(R.drawable.selector_menu_cal);
                            AlertDialog.Builder promptBuilder = new AlertDialog.Builder(this);
                            promptBuilder.setCancelable(false);
                            promptBuilder.setTitle(R.string.text_cal_prompt);
                            promptBuilder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    readTimer.schedule(readTask, 500, period);
                                }
                            });
                            promptBuilder.show();
                            cal1View.setBackgroundColor(getResources().getColor(R.color.colorMain));
                            num1TextView.setBackground(getResources().getDrawable(R.drawable.tag_shape));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // For the other types the user types the reference value of point 1.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        View view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_ph, null);
                        final EditText editText = view.findViewById(R.id.edit_text);
                        editText.setText("");
                        builder.setCancelable(false);
                        builder.setView(view);
                        builder.setTitle(R.string.text_input_cal_value);
                        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Lets the next start press show this dialog again instead of
                                // trying to calibrate.
                                isStart = false;
                            }
                        });
                        // The positive listener is set on the button after show(), so the dialog
                        // stays open when parsing fails and the user can correct the entry.
                        builder.setPositiveButton(R.string.text_confirm, null);
                        final AlertDialog inputCalDialog = builder.show();
                        inputCalDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                modelButton.setVisibility(View.GONE);
                                try {
                                    // Parsing comes before any state change, so an empty or
                                    // non-numeric entry only shows a toast and leaves calIndex and
                                    // the buttons as they were; only the model button is already
                                    // hidden.
                                    double value = Double.parseDouble(editText.getText().toString().trim());
                                    calIndex = 1;
                                    logList.clear();
                                    okButton.setEnabled(false);
                                    startButton.setEnabled(false);
                                    switchButton.setEnabled(false);
                                    modelButton.setEnabled(false);
                                    startButton.setBackgroundResource(R.drawable.selector_menu_cal);
                                    inputCalDialog.dismiss();
                                    AlertDialog.Builder promptBuilder = new AlertDialog.Builder(DeviceCalManualActivity.this);
                                    promptBuilder.setCancelable(false);
                                    promptBuilder.setTitle(R.string.text_cal_prompt);
                                    promptBuilder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            readTimer.schedule(readTask, 500, period);
                                        }
                                    });
                                    promptBuilder.show();
                                    cal1View.setBackgroundColor(getResources().getColor(R.color.colorMain));
                                    num1TextView.setBackground(getResources().getDrawable(R.drawable.tag_shape));
                                    // Example: an entry of "7.00" is shown as the name prefix plus
                                    // 7.0 and stored as the Double 7.0.
                                    ph1TextView.setText(nameTitle + value);
                                    ph1TextView.setTag(value);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(DeviceCalManualActivity.this, R.string.text_input_cal_correct_value, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        });
                    }
                }
            } else {
                // Nothing to calibrate until at least one sample has arrived.
                if (logList.size() == 0) {
                    return;
                }
                // Index 0 is the newest sample; its ph2 holds the row's target, copied there by
                // updateCalView.
                PhDataLog dataLog = logList.get(0);
                showWaitingDialog(getString(R.string.tip_caling));
                // With calOperate 1, a reply missing for 10 s makes cmdTimeoutTask show the
                // calibration-failed message.
                delayHandler.postDelayed(cmdTimeoutTask, 1000 * 10);
                calOperate = 1;
                // Sampling stops while the calibration is pending; the next button later replaces
                // both the timer and the task.
                readTimer.cancel();
                float ph2Value = dataLog.getPh2();
                // Each float becomes four IEEE 754 bytes, which are later combined into two 16-bit
                // values for the command.
                byte[] phbyte = IEEE754Utils.singleToBytes(ph2Value);
                float f = dataLog.getVo();
                byte[] vobyte = IEEE754Utils.singleToBytes(f);
                // Type 2 sends the difference from 220 rather than the reading itself. Example: a
                // reading of 215.0 is sent as 5.0.
                if (device.getType() == type2) {
                    f = 220 - dataLog.getVo();
                    vobyte = IEEE754Utils.singleToBytes(f);
                }
                Intent intent = new Intent();
                intent.setAction("android.intent.action.main.BaseReceiver");
                // Type 2 uses its own calibration command, whose reply is
                // COMMAND_CAL_TYPE2_CALLBACK; the other types are answered with
                // COMMAND_WRITE_DEVICE_CAL.
                if (device.getType() == type2) {
                    intent.putExtra("command", BaseUtils.COMMAND_CAL_TYPE2);
                } else {
                    intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL_PH);
                }
                //操作：1校准 2保存
                intent.putExtra("operate", 1);
                //索引：1-5 (第N组数据)
                intent.putExtra("index", calIndex);
                intent.putExtra("type", device.getType());
                // Type 6 sends a value chosen by K as the reference, and zeros as the reading.
                // Example: K 8 sends 84; any K other than 7 or 8 sends 1413.
                if (device.getType() == type6) {
                    //k值 7 12880 8 84 其他 1413
                    float kvalue = 1413;
                    if (device.getK() == 7) {
                        kvalue = 12880;
                    } else if (device.getK() == 8) {
                        kvalue = 84;
                    }
                    int[] datas = new int[2];
                    byte[] kbytes = IEEE754Utils.singleToBytes(kvalue);
                    int high = MathUtils.getInteger(kbytes[2], kbytes[3]);
                    int low = MathUtils.getInteger(kbytes[0], kbytes[1]);
                    datas[0] = high;
                    datas[1] = low;
                    intent.putExtra("phDatas", datas);
                    intent.putExtra("voDatas", new int[]{0, 0});
                } else {
                    // Same order as for K: bytes 2 and 3 form the first value and bytes 0 and 1
                    // the second.
                    intent.putExtra("phDatas", new int[]{MathUtils.getInteger(phbyte[2], phbyte[3]), MathUtils.getInteger(phbyte[0], phbyte[1])});
                    intent.putExtra("voDatas", new int[]{MathUtils.getInteger(vobyte[2], vobyte[3]), MathUtils.getInteger(vobyte[0], vobyte[1])});
                }
                EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
            }
        } else if (v == nextButton) {
            // Type 4 needs no input for its second point; the target is fixed at 0.0, with the 0%
            // label.
            if (device.getType() == type4) {
                try {
                    okButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.text_cal_prompt);
                    builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // calIndex moves forward only after the prompt is confirmed.
                            // isCalFinish goes false so that OK saves the previous point until
                            // this one has been acknowledged.
                            calIndex++;
                            isCalFinish = false;
                            RelativeLayout cv = null;
                            TextView num = null;
                            TextView ph = null;
                            // Type 4 has only two rows, so only indexes 1 and 2 map to views.
                            if (calIndex == 1) {
                                cv = cal1View;
                                num = num1TextView;
                                ph = ph1TextView;
                            } else if (calIndex == 2) {
                                cv = cal2View;
                                num = num2TextView;
                                ph = ph2TextView;
                            }
                            cv.setBackgroundColor(getResources().getColor(R.color.colorMain));
                            num.setBackground(getResources().getDrawable(R.drawable.tag_shape));
                            ph.setText(nameTitle + getString(R.string.text_0_o2));
                            ph.setTag(0.0);
                            // A cancelled Timer accepts no new tasks and a TimerTask can be
                            // scheduled only once, so both are rebuilt; clearing logList keeps
                            // samples of the previous point out of the new stability check.
                            readTimer.cancel();
                            logList.clear();
                            readTimer = new Timer();
                            readTask = new TimerTask() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(1);
                                }
                            };
                            readTimer.schedule(readTask, 500, period);
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(DeviceCalManualActivity.this, R.string.text_input_cal_correct_value, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // The other types ask for the next point's reference value, using the same
                // keep-open input dialog as the first point.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_ph, null);
                final EditText editText = view.findViewById(R.id.edit_text);
                editText.setText("");
                builder.setCancelable(false);
                builder.setView(view);
                builder.setTitle(R.string.text_input_cal_value);
                // Cancelling here changes nothing, so next and OK keep their current enabled
                // state.
                builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.text_confirm, null);
                final AlertDialog inputCalDialog = builder.show();
                inputCalDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A bad entry shows a toast and keeps the dialog open before anything
                            // changes.
                            double value = Double.parseDouble(editText.getText().toString().trim());
                            okButton.setEnabled(false);
                            nextButton.setEnabled(false);
                            inputCalDialog.dismiss();
                            AlertDialog.Builder promptBuilder = new AlertDialog.Builder(DeviceCalManualActivity.this);
                            promptBuilder.setCancelable(false);
                            promptBuilder.setTitle(R.string.text_cal_prompt);
                            promptBuilder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    calIndex++;
                                    isCalFinish = false;
                                    RelativeLayout cv = null;
                                    TextView num = null;
                                    TextView ph = null;
                                    // Up to five points; calIndex picks the row that gets
                                    // highlighted and labelled with the entered value.
                                    if (calIndex == 1) {
                                        cv = cal1View;
                                        num = num1TextView;
                                        ph = ph1TextView;
                                    } else if (calIndex == 2) {
                                        cv = cal2View;
                                        num = num2TextView;
                                        ph = ph2TextView;
                                    } else if (calIndex == 3) {
                                        cv = cal3View;
                                        num = num3TextView;
                                        ph = ph3TextView;
                                    } else if (calIndex == 4) {
                                        cv = cal4View;
                                        num = num4TextView;
                                        ph = ph4TextView;
                                    } else if (calIndex == 5) {
                                        cv = cal5View;
                                        num = num5TextView;
                                        ph = ph5TextView;
                                    }
                                    cv.setBackgroundColor(getResources().getColor(R.color.colorMain));
                                    num.setBackground(getResources().getDrawable(R.drawable.tag_shape));
                                    // Example: an entered 4.01 for point 2 shows as the name
                                    // prefix plus 4.01, and the tag 4.01 becomes the target for
                                    // that point's samples.
                                    ph.setText(nameTitle + value);
                                    ph.setTag(value);
                                    readTimer.cancel();
                                    logList.clear();
                                    readTimer = new Timer();
                                    readTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            handler.sendEmptyMessage(1);
                                        }
                                    };
                                    readTimer.schedule(readTask, 500, period);
                                }
                            });
                            promptBuilder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(DeviceCalManualActivity.this, R.string.text_input_cal_correct_value, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                });
            }
        } else if (v == okButton) {
            // calOperate 2 makes a COMMAND_WRITE_DEVICE_CAL reply be read as the save result and
            // makes a timeout show the save-timeout text.
            calOperate = 2;
            readTimer.cancel();
            Intent intent = new Intent();
            intent.setAction("android.intent.action.main.BaseReceiver");
            // Type 2 saves with its own command, answered by COMMAND_CAL_SAVE_CALLBACK; the others
            // reuse the calibration write with operate 2.
            if (device.getType() == type2) {
                intent.putExtra("command", BaseUtils.COMMAND_CAL_SAVE);
            } else {
                intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL_PH);
            }
            //操作：1校准 2保存
            intent.putExtra("operate", 2);
            //索引：1-5 (第N组数据)
            if (isCalFinish) {
                intent.putExtra("index", calIndex);
            } else {
                intent.putExtra("index", calIndex - 1);
            }
            intent.putExtra("type", device.getType());
            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
            showWaitingDialog(getString(R.string.text_saving));
            // Posted after the request, so a reply that arrives at once still finds the task to
            // remove.
            delayHandler.postDelayed(cmdTimeoutTask, 1000 * 10);
        } else if (v == cancelButton) {
            // Stops sampling, then sends 30010 with calOperate 4, so a timeout reports the
            // operation as failed. A fresh Timer lets a start after an unanswered cancel schedule
            // the first point's task.
            readTimer.cancel();
            readTimer = new Timer();
            showWaitingDialog(getString(R.string.text_operating));
            ThreadUtils.sleep(1000);
            calOperate = 4;
            Intent intent = new Intent();
            intent.setAction("android.intent.action.main.BaseReceiver");
            intent.putExtra("command", BaseUtils.COMMAND_WRITE_DEVICE_CAL_CANCEL);
            EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
            delayHandler.postDelayed(cmdTimeoutTask, 1000 * 10);
        }
    }


    /**
     * Runs 10 or 15 s after a request unless the matching reply removes it first. It shows a
     * failure message chosen by calOperate, and nothing when calOperate is 0.
     */
    private Runnable cmdTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (calOperate == 1) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.tip_cal_fail));
            } else if (calOperate == 2) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.text_save_timeout));
            } else if (calOperate == 3) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.text_read_fail));
            } else if (calOperate == 4) {
                dismissWaitingDialog();
                showResultDialog(getString(R.string.text_operate_fail));
            }
            // Resetting calOperate to 0 means a late calibration or save reply no longer matches
            // any branch in dealCommand, and a later default read starts again at index 1.
            readDefaultIndex = 1;
            calOperate = 0;
        }
    };

    /**
     * Replaced by the next button and the cancel button; onDestroy cancels it so no read requests
     * are sent after the screen closes.
     */
    private Timer readTimer = new Timer();
    /**
     * Runs on the Timer's own thread, so it only posts message 1 and leaves the work to the
     * handler.
     */
    private TimerTask readTask = new TimerTask() {
        @Override
        public void run() {
            handler.sendEmptyMessage(1);
        }
    };
    /**
     * Created on the main thread with no Looper given, so handleMessage runs there and
     * sendReadCommand is called from the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                sendReadCommand();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic read requests.
        readTimer.cancel();
    }

    /**
     * Wired and common events share one handler, so replies are treated the same whatever link
     * they come from.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WiredCommonMessageEvent event) {
        String cmd = event.getCmd();
        dealCommand(event.getIntent(), cmd);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommonMessageEvent event) {
        String cmd = event.getCmd();
        dealCommand(event.getIntent(), cmd);
    }

    /**
     * Dispatches a device reply by its "command" extra. Any command without a branch here,
     * including a missing extra that reads as 0, is ignored.
     */
    private void dealCommand(Intent data, String cmd) {
        if (cmd.equals("android.intent.action.main.BaseReceiver")) {
            int command = data.getIntExtra("command", 0);

            System.out.println("手动标定反馈 command=" + command);
            if (command == BaseUtils.COMMAND_READ_DEVICE_DATA_CALLBACK) {
                //采集数据反馈
                float phV = data.getFloatExtra("data", 0f);
                float phTemp = data.getFloatExtra("temp", 0f);
                float vo = data.getFloatExtra("vo", 0f);
                PhDataLog phDataLog = new PhDataLog(phV, phTemp, vo);
                updateCalView(phDataLog);
            } else if (command == BaseUtils.COMMAND_WRITE_DEVICE_CAL) {
                //校准反馈
                if (calOperate == 1) {
                    if (!logList.isEmpty()) {
                        startButton.setEnabled(false);
                        // OK is enabled by default, then narrowed by type: type 3 needs at least
                        // two points and type 4 needs both of its points.
                        okButton.setEnabled(true);
                        if (device.getType() == 3) {
                            if (calIndex < 2) {
                                okButton.setEnabled(false);
                            } else {
                                okButton.setEnabled(true);
                            }
                        }
                        // Example for type 4: after point 1, next is enabled and OK disabled;
                        // after point 2, next is disabled and OK enabled.
                        if (device.getType() == 4) {
                            if (calIndex < 2) {
                                nextButton.setEnabled(true);
                                okButton.setEnabled(false);
                            } else {
                                nextButton.setEnabled(false);
                                okButton.setEnabled(true);
                            }
                        } else {
                            // The other types may go on to point 5; next stays off for type 2, and
                            // type 6 has already hidden it.
                            if (calIndex < 5) {
                                if (device.getType() == 2) {
                                    nextButton.setEnabled(false);
                                } else {
                                    nextButton.setEnabled(true);
                                }
                            } else {
                                nextButton.setEnabled(false);
                            }
                        }
                        // Marks the acknowledged row as done, replacing both its ready and
                        // checking icons.
                        TextView status = null;
                        ImageView read = null;
                        ImageView check = null;
                        if (calIndex == 1) {
                            status = status1TextView;
                            read = read1ImageView;
                            check = check1ImageView;
                        } else if (calIndex == 2) {
                            status = status2TextView;
                            read = read2ImageView;
                            check = check2ImageView;
                        } else if (calIndex == 3) {
                            status = status3TextView;
                            read = read3ImageView;
                            check = check3ImageView;
                        } else if (calIndex == 4) {
                            status = status4TextView;
                            read = read4ImageView;
                            check = check4ImageView;
                        } else if (calIndex == 5) {
                            status = status5TextView;
                            read = read5ImageView;
                            check = check5ImageView;
                        }
                        status.setText(getString(R.string.tip_already_cal));
                        status.setVisibility(View.VISIBLE);
                        read.setVisibility(View.GONE);
                        check.setVisibility(View.GONE);
                        // Tells OK that calIndex itself is now calibrated and can be saved.
                        isCalFinish = true;
                        // Sampling ends for this point; the next button starts a fresh timer and
                        // sample list.
                        logList.clear();
                        readTimer.cancel();
                        dismissWaitingDialog();
                        delayHandler.removeCallbacks(cmdTimeoutTask);
                    }
                } else if (calOperate == 2) {
                    dismissWaitingDialog();
                    delayHandler.removeCallbacks(cmdTimeoutTask);

                    float k = data.getFloatExtra("data", 0f);

                    System.out.println("斜率 data:" + k);
                    // Example of the default format: a slope of 98.5 reads as "98.50%" after the
                    // result text.
                    String result = getString(R.string.tip_cal_result) + String.format("%.2f", k) + "%";

                    // Example: type 1 with a slope of 0.985 shows 9.85 with the pH result text and
                    // no percent sign.
                    if (device.getType() == 1) { //ph * 10倍类型
                        k = k * 10;
                        result = getString(R.string.tip_cal_result_ph) + String.format("%.2f", k);
                    } else if (device.getType() == 3) { //数据为100倍
                        // Example: type 3 with 9850 shows 98.50.
                        k = k / 100;
                        result = getString(R.string.tip_cal_result) + String.format("%.2f", k);
                    } else if (device.getType() == 4) {
                        result = getString(R.string.text_cal_finish);
                    }
                    // Confirming the result closes the screen.
                    showConfirmDialog(result, getString(R.string.text_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            } else if (command == BaseUtils.COMMAND_BLUETOOTH_DISCONNECT) {
                dismissWaitingDialog();
                dismissResultDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);
                finish();
            } else if (command == BaseUtils.COMMAND_READ_DEVICE_CAL_DEFAULT_CALLBACK) {
                //读取默认数据反馈
                float phV = data.getFloatExtra("data", 0f);

                // The five default values are fetched one after another: each reply stores its
                // value, and then the next index is requested until index 5 has been stored.
                int index = readDefaultIndex;
                if (index <= 5 && index >= 1) {
                    defaultDataArray[index - 1] = phV;
                }
                // Example: replies for indexes 1 to 4 each trigger the next request; the reply for
                // 5 closes the waiting dialog and removes the timeout.
                if (index >= 5) {
                    dismissWaitingDialog();
                    delayHandler.removeCallbacks(cmdTimeoutTask);
                } else {
                    readDefaultIndex++;
                    sendReadDefaultData();
                }
            } else if (command == BaseUtils.COMMAND_WRITE_DEVICE_CAL_CANCEL_CALLBACK) {
                dismissWaitingDialog();
                dismissResultDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);
                finish();
            } else if (command == BaseUtils.COMMAND_CAL_TYPE2_CALLBACK) {
                dismissWaitingDialog();
                dismissResultDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);
            } else if (command == BaseUtils.COMMAND_CAL_SAVE_CALLBACK) {
                dismissWaitingDialog();
                delayHandler.removeCallbacks(cmdTimeoutTask);
                finish();
            }
        }
    }

    /**
     * Asks for one sample; the reply arrives as COMMAND_READ_DEVICE_DATA_CALLBACK and goes to
     * updateCalView.
     */
    private void sendReadCommand() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.main.BaseReceiver");
        intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_DATA);
        intent.putExtra("type", device.getType());
        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
    }

    /**
     * calOperate 3 makes a timeout show the read-failed message, and readDefaultIndex picks which
     * of the five values is requested.
     */
    private void sendReadDefaultData() {
        calOperate = 3;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.main.BaseReceiver");
        intent.putExtra("command", BaseUtils.COMMAND_READ_DEVICE_CAL_DEFAULT);
        intent.putExtra("index", readDefaultIndex);
        EventBus.getDefault().post(new CommonMessageEvent("android.intent.action.main.BaseReceiver", intent));
        // Only the first request of the sequence shows the dialog and starts a single 15 s
        // timeout, which covers all five reads.
        if (readDefaultIndex == 1) {
            showWaitingDialog(getString(R.string.text_reading));
            delayHandler.postDelayed(cmdTimeoutTask, 1000 * 15);
        }
    }

    /**
     * Shows the temperature, stores the sample with the active point's target, and decides from
     * the recent raw readings whether start may be pressed.
     */
    private void updateCalView(PhDataLog phDataLog) {
        temperatureTextView.setText("" + TemperatureUtils.getTemp(phDataLog.getTemp()));
        // Newest first, so both the start press and the window below see the latest sample at
        // index 0.
        logList.add(0, phDataLog);

        TextView ph = null;
        TextView voltage = null;
        ImageView read = null;
        ImageView check = null;
        // Depends on calIndex being 1 to 5, which the start and next paths set before sampling
        // begins.
        if (calIndex == 1) {
            ph = ph1TextView;
            voltage = voltage1TextView;
            read = read1ImageView;
            check = check1ImageView;
        } else if (calIndex == 2) {
            ph = ph2TextView;
            voltage = voltage2TextView;
            read = read2ImageView;
            check = check2ImageView;
        } else if (calIndex == 3) {
            ph = ph3TextView;
            voltage = voltage3TextView;
            read = read3ImageView;
            check = check3ImageView;
        } else if (calIndex == 4) {
            ph = ph4TextView;
            voltage = voltage4TextView;
            read = read4ImageView;
            check = check4ImageView;
        } else if (calIndex == 5) {
            ph = ph5TextView;
            voltage = voltage5TextView;
            read = read5ImageView;
            check = check5ImageView;
        }

        double ph2;
        // Types 2 and 6 have no target tag, so 0 is stored; the others need a Double in the row's
        // tag.
        if (device.getType() == type2 || device.getType() == type6) {
            ph2 = 0;
        } else {
            ph2 = (double) ph.getTag();
        }
        phDataLog.setPh2((float) ph2);

        // Size of the window that is checked: the first calTestTimes samples are used for min and
        // max, and the window must hold time samples before the reading can count as stable.
        int time = BaseUtils.calTestTimes + BaseUtils.calWaitTimes;

        //最近calTestTimes次采集的最大最小值
        float maxV = -100000000;
        float minV = 100000000;
        int index = 0;
        // Example: if calTestTimes is 5 and calWaitTimes is 3, time is 8; min and max come from
        // the newest 5 samples, and index ends at the list size or at 8, whichever is smaller.
        for (PhDataLog log : logList) {
            float voIn = log.getVo();
            if (index < BaseUtils.calTestTimes) {

                if (maxV < voIn) {
                    maxV = voIn;
                }
            }
            if (index < BaseUtils.calTestTimes) {
                if (minV > voIn) {
                    minV = voIn;
                }
            }
            index++;
            if (index >= time) {
                break;
            }
        }
        // Removes the oldest sample once the list reaches time + 10. Example with time 8: an
        // eighteenth sample is added and the oldest dropped, leaving 17.
        if (logList.size() >= time + 10) {
            logList.remove(logList.size() - 1);
        }

        // Types 1 to 6 share one rule: the reading is unstable while the window is not yet full or
        // its raw readings differ by more than 2.0. Example: 100.0 to 101.5 is stable, while 100.0
        // to 102.5 is not.
        if (device.getType() == 1) {
            if (index < time || maxV - minV > 2.0f) {
                startButton.setEnabled(false);
                // Losing stability after being ready clears the samples, so a full window of new
                // readings is needed again.
                if (read.getVisibility() == View.VISIBLE) {
                    logList.clear();
                }
                read.setVisibility(View.GONE);
                // The animation is started only when the icon becomes visible, not on every
                // sample.
                if (check.getVisibility() != View.VISIBLE) {
                    check.setVisibility(View.VISIBLE);
                    AnimationDrawable ad = (AnimationDrawable) check.getBackground();
                    ad.start();
                }
            } else {
                // Stable: start may now send the calibration for this point.
                startButton.setEnabled(true);
                read.setVisibility(View.VISIBLE);
                check.setVisibility(View.GONE);
            }
        } else if (device.getType() == 3) {
            if (index < time || maxV - minV > 2.0f) {
                startButton.setEnabled(false);
                if (read.getVisibility() == View.VISIBLE) {
                    logList.clear();
                }
                read.setVisibility(View.GONE);
                if (check.getVisibility() != View.VISIBLE) {
                    check.setVisibility(View.VISIBLE);
                    AnimationDrawable ad = (AnimationDrawable) check.getBackground();
                    ad.start();
                }
            } else {
                startButton.setEnabled(true);
                read.setVisibility(View.VISIBLE);
                check.setVisibility(View.GONE);
            }
        } else if (device.getType() == 4) { //溶解氧
            if (index < time || maxV - minV > 2.0f) {
                startButton.setEnabled(false);
                if (read.getVisibility() == View.VISIBLE) {
                    logList.clear();
                }
                read.setVisibility(View.GONE);
                if (check.getVisibility() != View.VISIBLE) {
                    check.setVisibility(View.VISIBLE);
                    AnimationDrawable ad = (AnimationDrawable) check.getBackground();
                    ad.start();
                }
            } else {
                startButton.setEnabled(true);
                read.setVisibility(View.VISIBLE);
                check.setVisibility(View.GONE);
            }
        } else if (device.getType() == 2) { //220
            if (index < time || maxV - minV > 2.0f) {
                startButton.setEnabled(false);
                if (read.getVisibility() == View.VISIBLE) {
                    logList.clear();
                }
                read.setVisibility(View.GONE);
                if (check.getVisibility() != View.VISIBLE) {
                    check.setVisibility(View.VISIBLE);
                    AnimationDrawable ad = (AnimationDrawable) check.getBackground();
                    ad.start();
                }
            } else {
                startButton.setEnabled(true);
                read.setVisibility(View.VISIBLE);
                check.setVisibility(View.GONE);
            }
        } else if (device.getType() == 5) {
            if (index < time || maxV - minV > 2.0f) {
                startButton.setEnabled(false);
                if (read.getVisibility() == View.VISIBLE) {
                    logList.clear();
                }
                read.setVisibility(View.GONE);
                if (check.getVisibility() != View.VISIBLE) {
                    check.setVisibility(View.VISIBLE);
                    AnimationDrawable ad = (AnimationDrawable) check.getBackground();
                    ad.start();
                }
            } else {
                startButton.setEnabled(true);
                read.setVisibility(View.VISIBLE);
                check.setVisibility(View.GONE);
            }
        } else if (device.getType() == 6) { //电导率
            if (index < time || maxV - minV > 2f) {
                startButton.setEnabled(false);
                if (read.getVisibility() == View.VISIBLE) {
                    logList.clear();
                }
                read.setVisibility(View.GONE);
                if (check.getVisibility() != View.VISIBLE) {
                    check.setVisibility(View.VISIBLE);
                    AnimationDrawable ad = (AnimationDrawable) check.getBackground();
                    ad.start();
                }
            } else {
                startButton.setEnabled(true);
                read.setVisibility(View.VISIBLE);
                check.setVisibility(View.GONE);
            }
        } else {
            //其他类型一直处于检测状态
            startButton.setEnabled(false);
            if (read.getVisibility() == View.VISIBLE) {
                logList.clear();
            }
            read.setVisibility(View.GONE);
            if (check.getVisibility() != View.VISIBLE) {
                check.setVisibility(View.VISIBLE);
                AnimationDrawable ad = (AnimationDrawable) check.getBackground();
                ad.start();
            }
        }
        // Type 4 rows never show the raw reading; the others show valueTitle followed by the
        // newest reading.
        if (device.getType() == 4) {
            voltage.setText("");
        } else {
            voltage.setText(valueTitle + phDataLog.getVo());
        }

    }
}
