package com.ot;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Process;

import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;

import java.util.ArrayList;

import cn.zenmerel.uartlib.WCHUARTManager;

public class RsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WCHUARTManager.getInstance().init(this);

        // The saved settings, read as WiredMainActivity reads them, so the Bluetooth path has them too.
        SharedPreferences sp_dj = getSharedPreferences("sp_dj", MODE_PRIVATE);
        TemperatureUtils.tempUnit = sp_dj.getInt("key_temp_unit", 1);
        BaseUtils.language = sp_dj.getInt("key_language", 1);
        BaseUtils.dataDecimal = sp_dj.getInt("key_data_decimal", 2);
        BaseUtils.autoSaveTime = sp_dj.getInt(BaseUtils.KEY_AUTO_SAVE_TIME, 5);
        BaseUtils.dataCollecMode = sp_dj.getInt("key_data_collect_mode", 1);
    }

    /**
     * Android never calls this itself; logout does. It closes every screen and ends the process.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        for (Activity activity : new ArrayList<>(BaseUtils.activities)) {
            activity.finish();
        }
        Process.killProcess(Process.myPid());
    }
}
