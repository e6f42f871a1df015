/*
 * Settings screen that reads and changes app-wide options: temperature unit, display language,
 * data collection mode and auto-save interval. It also clears stored readings and logs out. Each
 * toggle pair mirrors a static field in TemperatureUtils or BaseUtils. onClick writes the new
 * value to the "sp_dj" preferences with commit, updates the static field, then calls the matching
 * refresh method, which repaints the pair and sets their selected flags. onClick later checks
 * those selected flags, so the refresh methods and onClick must stay in step. Switching language
 * restarts the main screen, while logout wipes preferences, the in-memory device maps and both
 * database tables.
 */
package com.ot.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.gw.util.android.android.ClickUtils;
import com.gw.util.android.android.ContextUitls;
import com.ot.R;
import com.ot.RsApplication;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.activity.BaseActivity;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.ConnectWay;
import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;

import java.util.Map;

public class SettingActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener{
    /**
     * Preferences file "sp_dj", shared by every write in this screen; it must be assigned in
     * onCreate before any listener can fire.
     */
    private SharedPreferences sp;
    private ImageButton backButton;
    private TextView versionTextView;
    /**
     * Card holding the auto-save interval controls; it is shown only in continuous collection
     * mode, and initView and the mode branches of onClick switch it.
     */
    private CardView autoSaveView;

    private TextView tempCTextView;
    private TextView tempFTextView;
    private CardView languageView;
    private TextView languageZhTextView;
    private TextView languageEnTextView;
    private TextView modelSingleTextView;
    private TextView modelContTextView;
    private SeekBar timeSeekBar;
    private TextView timeView;
    private CardView clearDataView;
    private CardView privacyPolicyView;
    private CardView userAgreementView;
    private CardView logoutView;

    /**
     * Table of recorded device data, emptied by both the clear-data dialog and logout.
     */
    private DeviceDataDao deviceDataDao;
    /**
     * Used only by logout, which deletes all stored devices; it is created at the end of onCreate.
     */
    private DeviceDao deviceDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getWindow().setStatusBarColor(getColor(R.color.main_bg));

        deviceDataDao=new DeviceDataDao(this);

        autoSaveView=findViewById(R.id.view_auto_save);
        clearDataView=findViewById(R.id.view_data_clear);
        languageView=findViewById(R.id.view_language);

        tempCTextView=findViewById(R.id.tv_t_c);
        tempFTextView=findViewById(R.id.tv_t_f);

        languageZhTextView=findViewById(R.id.tv_language_zh);
        languageEnTextView=findViewById(R.id.tv_language_en);

        modelSingleTextView=findViewById(R.id.tv_model_single);
        modelContTextView=findViewById(R.id.tv_model_cont);

        timeSeekBar=findViewById(R.id.sk_time);
        timeView=findViewById(R.id.tv_time);

        versionTextView=findViewById(R.id.tv_version);
        backButton =findViewById(com.ot.ilet.rs.R.id.ib_back);

        // Assigned before any listener is attached, since onClick and onStopTrackingTouch both
        // write through it.
        sp = getSharedPreferences("sp_dj",MODE_PRIVATE);

        String verName = ContextUitls.getVerName(this);
        versionTextView.setText(verName);

        /**
         * 设置监听事件
         */
        backButton.setOnClickListener(this);
        // Each control below routes taps to the single onClick of this activity, which tells them
        // apart by reference.
        tempCTextView.setOnClickListener(this);
        tempFTextView.setOnClickListener(this);
        languageZhTextView.setOnClickListener(this);
        languageEnTextView.setOnClickListener(this);
        modelSingleTextView.setOnClickListener(this);
        modelContTextView.setOnClickListener(this);
        clearDataView.setOnClickListener(this);

        // The listener is attached before the initial setProgress, so onProgressChanged may also
        // fire then and rewrite the same label; nothing is saved until the user releases the
        // thumb.
        timeSeekBar.setOnSeekBarChangeListener(this);

        // Label and thumb start from the in-memory interval; e.g. an interval of 10 shows "10"
        // followed by the seconds string.
        timeView.setText(BaseUtils.autoSaveTime+getResources().getString(R.string.text_second));
        timeSeekBar.setProgress(BaseUtils.autoSaveTime);

        // With multilingual off the whole language card is hidden, so its two options can never be
        // tapped.
        if(!BaseUtils.multilingual){
            languageView.setVisibility(View.GONE);
        }
        privacyPolicyView = findViewById(com.ot.ilet.rs.R.id.view_privacy_policy);
        userAgreementView = findViewById(com.ot.ilet.rs.R.id.view_user_agreement);
        logoutView = findViewById(com.ot.ilet.rs.R.id.view_logout);
        privacyPolicyView.setOnClickListener(this);
        userAgreementView.setOnClickListener(this);
        logoutView.setOnClickListener(this);

        deviceDao=new DeviceDao(this);

        // Runs last because it needs every view looked up above.
        initView();
    }

    private void initView(){
        refreshTempView();
        refreshLanguageView();
        refreshDataCollectModeView();

        // Single mode has no auto-save, so its card starts hidden; onClick shows or hides it again
        // when the mode changes.
        if(BaseUtils.dataCollecMode==BaseUtils.DATA_COLLECT_MODE_SINGLE){
            autoSaveView.setVisibility(View.GONE);
        }

    }

    /**
     * 刷新温度单位状态栏的显示
     */
    private void refreshTempView(){
        // Any unit other than TEMP_F is drawn as Celsius. The active option gets the main_bg
        // background with white text, the other light grey with dark text, and only the active one
        // is marked selected.
        if(TemperatureUtils.tempUnit==TemperatureUtils.TEMP_F){
            tempCTextView.setBackgroundColor(0xFFEEEEEE);
            tempFTextView.setBackgroundColor(getResources().getColor(R.color.main_bg));
            tempCTextView.setTextColor(0xFF333333);
            tempFTextView.setTextColor(0xFFFFFFFF);
            tempCTextView.setSelected(false);
            tempFTextView.setSelected(true);
        }else{
            tempFTextView.setBackgroundColor(0xFFEEEEEE);
            tempCTextView.setBackgroundColor(getResources().getColor(R.color.main_bg));
            tempCTextView.setTextColor(0xFFFFFFFF);
            tempFTextView.setTextColor(0xFF333333);
            tempCTextView.setSelected(true);
            tempFTextView.setSelected(false);
        }
    }

    /**
     * 刷新语言状态栏的显示
     */
    private void refreshLanguageView(){
        // Same pattern as the temperature pair: any language other than LANGUAGE_EN shows Chinese
        // as active.
        if(BaseUtils.language==BaseUtils.LANGUAGE_EN){
            languageZhTextView.setBackgroundColor(0xFFEEEEEE);
            languageEnTextView.setBackgroundColor(getResources().getColor(R.color.main_bg));
            languageZhTextView.setTextColor(0xFF333333);
            languageEnTextView.setTextColor(0xFFFFFFFF);
            languageZhTextView.setSelected(false);
            languageEnTextView.setSelected(true);
        }else{
            languageEnTextView.setBackgroundColor(0xFFEEEEEE);
            languageZhTextView.setBackgroundColor(getResources().getColor(R.color.main_bg));
            languageZhTextView.setTextColor(0xFFFFFFFF);
            languageEnTextView.setTextColor(0xFF333333);
            languageZhTextView.setSelected(true);
            languageEnTextView.setSelected(false);
        }
    }

    /**
     *
     * 刷新数据采集模式栏的显示
     */
    private void refreshDataCollectModeView(){
        // Any mode other than continuous is drawn as single, matching how initView decides whether
        // to hide the auto-save card.
        if(BaseUtils.dataCollecMode==BaseUtils.DATA_COLLECT_MODE_CONT){
            modelContTextView.setBackgroundColor(getResources().getColor(R.color.main_bg));
            modelContTextView.setTextColor(0xFFFFFFFF);
            modelSingleTextView.setBackgroundColor(0xFFEEEEEE);
            modelSingleTextView.setTextColor(0xFF333333);
            modelContTextView.setSelected(true);
            modelSingleTextView.setSelected(false);
        }else{
            modelContTextView.setBackgroundColor(0xFFEEEEEE);
            modelContTextView.setTextColor(0xFF333333);
            modelSingleTextView.setBackgroundResource(R.color.main_bg);
            modelSingleTextView.setTextColor(0xFFFFFFFF);
            modelSingleTextView.setSelected(true);
            modelContTextView.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtils.isFastClick flags are dropped before any branch runs, so a burst of
        // taps cannot reach the handlers below.
        if(ClickUtils.isFastClick())return;
        if(v==backButton){
            finish();
        }else if(v==tempCTextView){
            // Tapping the already-selected option does nothing; the selected flag comes from
            // refreshTempView.
            if(!v.isSelected()){
                SharedPreferences.Editor editor=sp.edit();
                editor.putInt("key_temp_unit", TemperatureUtils.TEMP_C);
                // commit writes synchronously, so the stored unit is saved before the static field
                // and the view change.
                editor.commit();

                TemperatureUtils.tempUnit=TemperatureUtils.TEMP_C;
                refreshTempView();
            }
        }else if(v==tempFTextView){
            if(!v.isSelected()){
                SharedPreferences.Editor editor=sp.edit();
                editor.putInt("key_temp_unit", TemperatureUtils.TEMP_F);
                editor.commit();

                TemperatureUtils.tempUnit=TemperatureUtils.TEMP_F;
                refreshTempView();
            }
        }else if(v==languageZhTextView){
            if(!v.isSelected()){
                // The switch is done inside the listener handed to showConfirmDialog, so nothing
                // changes until the dialog calls it.
                showConfirmDialog(getResources().getString(R.string.tip_change_language), getResources().getString(R.string.text_yes), getResources().getString(R.string.text_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor=sp.edit();
                        editor.putInt("key_language",BaseUtils.LANGUAGE_ZH);
                        editor.commit();
                        BaseUtils.language=BaseUtils.LANGUAGE_ZH;
                        refreshLanguageView();

                        Intent intent;
                        // The restart target depends on the connection type: wired goes to
                        // WiredMainActivity, anything else to BluetoothMainActivity.
                        if(BaseUtils.connectWay==ConnectWay.WIFRED){
                            intent=new Intent(SettingActivity.this, WiredMainActivity.class);
                        }else{
                            intent=new Intent(SettingActivity.this, BluetoothMainActivity.class);
                        }
                        // CLEAR_TASK together with NEW_TASK drops the whole back stack, so every
                        // screen, this one included, is built again after the language change;
                        // finish then closes this instance.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }else if(v==languageEnTextView){
            if(!v.isSelected()){
                // Mirror of the Chinese branch with LANGUAGE_EN; keep the two in step.
                showConfirmDialog(getResources().getString(R.string.tip_change_language), getResources().getString(R.string.text_yes), getResources().getString(R.string.text_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor=sp.edit();
                        editor.putInt("key_language",BaseUtils.LANGUAGE_EN);
                        editor.commit();
                        BaseUtils.language=BaseUtils.LANGUAGE_EN;
                        refreshLanguageView();

                        Intent intent;
                        if(BaseUtils.connectWay==ConnectWay.WIFRED){
                            intent=new Intent(SettingActivity.this, WiredMainActivity.class);
                        }else{
                            intent=new Intent(SettingActivity.this, BluetoothMainActivity.class);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }else if(v==modelSingleTextView){
            System.out.println("  modelSingleTextView - "+v.isSelected());
            // Acts only when switching away from continuous mode.
            if(!v.isSelected()){
                SharedPreferences.Editor editor=sp.edit();
                editor.putInt("key_data_collect_mode", BaseUtils.DATA_COLLECT_MODE_SINGLE);
                editor.commit();
                BaseUtils.dataCollecMode=BaseUtils.DATA_COLLECT_MODE_SINGLE;

                refreshDataCollectModeView();
                // Hidden here because single mode has no auto-save, matching initView.
                autoSaveView.setVisibility(View.GONE);

                // Every cached device bean, both the USB ones in BaseUtils and the ones held by
                // TaskService, is cleared and reset so values gathered under the old mode are not
                // carried into the new one.
                for (Map.Entry<String, DeviceDataBean> entry : BaseUtils.usbDeviceDataMap.entrySet()) {
                    DeviceDataBean deviceDataBean = entry.getValue();
                    deviceDataBean.clearCache();
                    deviceDataBean.reset();
                }

                for (Map.Entry<String, DeviceDataBean> entry : TaskService.deviceDataMap.entrySet()) {
                    DeviceDataBean deviceDataBean = entry.getValue();
                    deviceDataBean.clearCache();
                    deviceDataBean.reset();
                }

            }
        }else if(v==modelContTextView){
            System.out.println("  modelContTextView - "+v.isSelected());
            if(!v.isSelected()){
                SharedPreferences.Editor editor=sp.edit();
                editor.putInt("key_data_collect_mode", BaseUtils.DATA_COLLECT_MODE_CONT);
                editor.commit();
                BaseUtils.dataCollecMode=BaseUtils.DATA_COLLECT_MODE_CONT;
                refreshDataCollectModeView();
                // Continuous mode uses the auto-save interval, so its card becomes visible.
                autoSaveView.setVisibility(View.VISIBLE);

                // Same clear and reset of both device maps as the single-mode branch.
                for (Map.Entry<String, DeviceDataBean> entry : BaseUtils.usbDeviceDataMap.entrySet()) {
                    DeviceDataBean deviceDataBean = entry.getValue();
                    deviceDataBean.clearCache();
                    deviceDataBean.reset();
                }

                for (Map.Entry<String, DeviceDataBean> entry : TaskService.deviceDataMap.entrySet()) {
                    DeviceDataBean deviceDataBean = entry.getValue();
                    deviceDataBean.clearCache();
                    deviceDataBean.reset();
                }
            }
        }else if(v==clearDataView){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.view_dialog_confirm, null);
            TextView resultTips = dialogView.findViewById(R.id.result_tips);
            Button confirmButton = dialogView.findViewById(R.id.bt_confirm);
            confirmButton.setText(getResources().getString(R.string.text_yes));
            Button cancelButton = dialogView.findViewById(R.id.bt_cancel);
            cancelButton.setText(getResources().getString(R.string.text_no));
            builder.setView(dialogView);
            // Not cancelable, so only the two buttons can close it.
            builder.setCancelable(false);
            AlertDialog confirmDialog = builder.create();
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes only recorded data; unlike logout, the device table is left alone.
                    deviceDataDao.deleteAll();

                    Toast.makeText(SettingActivity.this,R.string.text_clear_cache_finish,Toast.LENGTH_SHORT).show();

                    confirmDialog.cancel();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDialog.cancel();
                }
            });
            confirmButton.setAllCaps(false);
            cancelButton.setAllCaps(false);
            // The layout may lack this view, so the prompt is set only when it is found.
            if (resultTips != null) {
                resultTips.setText(R.string.text_clear_confirm);
            }
            confirmDialog.show();
        }else if(v==privacyPolicyView){
            startActivity(new Intent(this, PolicyActivity.class));
        }else if(v==userAgreementView){
            startActivity(new Intent(this, UserAgreementActivity.class));
        }else if(v==logoutView){
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.tips)
                    .setMessage(com.ot.ilet.rs.R.string.text_logout_prompt)
                    .setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reopens the same "sp_dj" file as the field and clears every key in
                            // it, including unit, language, collection mode and auto-save time.
                            SharedPreferences sp = getSharedPreferences("sp_dj",MODE_PRIVATE);
                            SharedPreferences.Editor editor=sp.edit();
                            editor.clear();
                            editor.commit();

                            // The in-memory device maps are emptied along with both tables, so no
                            // cached device data outlives the logout.
                            BaseUtils.usbDeviceDataMap.clear();
                            TaskService.deviceDataMap.clear();
                            deviceDataDao.deleteAll();
                            deviceDao.deleteAll();

                            ((RsApplication)getApplication()).onTerminate();
                        }
                    }).create().show();

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates only the label while dragging; e.g. progress 30 shows "30" plus the seconds
        // string.
        timeView.setText(progress+getResources().getString(R.string.text_second));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves on release only, so the static field and KEY_AUTO_SAVE_TIME hold the final value,
        // not every step of the drag.
        BaseUtils.autoSaveTime=seekBar.getProgress();

        SharedPreferences.Editor editor=sp.edit();
        editor.putInt(BaseUtils.KEY_AUTO_SAVE_TIME,seekBar.getProgress());
        editor.commit();
    }
}
