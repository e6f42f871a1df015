/*
 * Shows the stored identity and firmware details of one device, looked up by the MAC passed in the
 * launching intent. onCreate finishes at once when the mac extra is missing or DeviceDao has no
 * matching record, so code after those checks can treat device as non-null. The text fields are
 * filled once from the database record and are not updated later. The back button is the only view
 * given a click listener.
 */
package com.ot.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.gw.util.android.android.ClickUtils;
import com.ot.R;
import com.ot.common.activity.BaseActivity;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.TypeUtils;

/**
 * 设备固件信息
 */
public class DeviceHardwareInfoActivity extends BaseActivity {
    private static final String TAG = "TAG_DEVICE_SETTING";
    private Button saveButton;//保存
    private ImageButton refreshImageButton;//刷新
    private ImageButton backImageButton;//返回
    private TextView macTextView;//MAC
    private TextView nameTextView;//名称
    private TextView hardwareTypeTextView;//硬件类型
    private TextView hardwareSnTextView;//硬件SN
    private TextView firmwareVersionView;//固件版本

    private TextView kTextView;//K
    /**
     * Card that wraps the K row, hidden as a whole for device types whose K value is not shown.
     */
    private CardView kView;


    /**
     * Database record for the mac extra, set once in onCreate before any view is filled.
     */
    private DeviceModel device;


    private DeviceDao deviceDao;

    private Handler delayHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_activity_device_hardware_info);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        // The MAC is the only key used to find the device, so without it the screen closes before
        // any view is looked up.
        String mac = getIntent().getStringExtra("mac");
        if (mac == null) {
            finish();
            return;
        }

        deviceDao = new DeviceDao(this);
        device = deviceDao.findByMac(mac);
        // No stored device for this MAC means there is nothing to show, so the screen closes
        // before any field is read from a null record.
        if (device == null) {
            finish();
            return;
        }

        //获取控件
        kView = findViewById(R.id.view_k);
        backImageButton = findViewById(R.id.ib_back);
        refreshImageButton = findViewById(R.id.ib_scan);
        macTextView = findViewById(R.id.tv_mac);
        nameTextView = findViewById(R.id.tv_name);
        firmwareVersionView = findViewById(R.id.tv_firmware_version);
        hardwareTypeTextView = findViewById(R.id.tv_hardware_type);
        hardwareSnTextView = findViewById(R.id.tv_hardware_sn);
        kTextView = findViewById(R.id.tv_k);
        macTextView.setText(device.getMac());
        nameTextView.setText(device.getName());
        firmwareVersionView.setText(device.getFirmwareVersion());
        hardwareTypeTextView.setText(device.getHardwareType());
        hardwareSnTextView.setText(device.getHardwareSn());
        // K value is only shown for device type 6
        if (device.getType() == 6) {
            kTextView.setText(TypeUtils.getShowK(device.getK()));
        } else {
            // Hiding the card instead of only clearing the text leaves no empty K row for other
            // types.
            kView.setVisibility(View.GONE);
        }
        backImageButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtils reports as too quick after a previous one are ignored.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == backImageButton) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
