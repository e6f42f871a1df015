/*
 * Base screen that the app's activities extend: it applies the saved language before the context
 * attaches, locks the screen to the orientation it starts in, and registers each instance with
 * BaseUtils and EventBus from onCreate until onDestroy. It tracks foreground state in isShow and
 * offers modal dialogs for waiting, results and confirmations. Each dialog is built on first use
 * and kept for the life of the activity, so later calls only update its texts and listener before
 * showing it again.
 */
package com.ot.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gw.util.android.android.ActivityUtils;
import com.ot.common.R;
import com.ot.common.event.BaseMessageEvent;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.LanguageUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * True from onResume until onStop, so subclasses can tell whether the screen is currently in the
   * foreground.
   */
  protected boolean isShow = false;
  /**
   * Read from the resources in onCreate; it decides which orientation gets locked and whether
   * onResume hides the bars.
   */
  protected int orientation = Configuration.ORIENTATION_UNDEFINED;
  private AlertDialog mWaitingDialog, mResultDialog, mConfirmDialog, mConfirm2Dialog, mConfirm3Dialog;
  /**
   * Views found in the dialog layouts when each dialog is first built, kept so later calls can
   * change texts without inflating the layout again.
   */
  private TextView waitingTip, resultTip, confirmTip, confirm2Tip, confirm3Tip, cancel3Btn, confirm2Btn, confirm3Btn;
  // The cached confirm dialogs run the listener of the latest call.
  private View.OnClickListener confirmListener, confirm2Listener, confirm3Listener;

  @Override
  protected void attachBaseContext(Context newBase) {
    // Resources are rewritten by LanguageUtils before the base context is attached, so every
    // string this activity loads comes in the chosen language.
    super.attachBaseContext(LanguageUtils.updateResources(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LanguageUtils.setDefaultLanguage(this);
    Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
    orientation = mConfiguration.orientation; //获取屏幕方向
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {  //横屏
      // Locking the current orientation means a rotation does not switch this screen; any value
      // other than landscape, including undefined, locks portrait.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {  //竖屏
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    // Paired with removeActivity and unregister in onDestroy; dropping either half leaves this
    // activity referenced after it is destroyed.
    BaseUtils.addActivity(this);
    // EventBus refuses to register a class that has no @Subscribe method, which onMessageEvent
    // supplies for every subclass.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    isShow = true;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {  //横屏
      // Runs on every resume in landscape, not only the first, so the bars are hidden again after
      // coming back from another screen.
      ActivityUtils.activityBarHide(this, false);
    }
  }

  // 关闭页面
  @Override
  protected void onDestroy() {
    super.onDestroy();
    BaseUtils.removeActivity(this);
    EventBus.getDefault().unregister(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    isShow = false;
  }

  /**
   * Does nothing here; subclasses that pass this activity as a click listener override it.
   */
  public void onClick(View v) {
  }

  // 显示等待框，不可取消
  public void showWaitingDialog(String words) {
    // Each dialog is built once and reused. Later calls change the message text; the confirm dialogs
    // also take the new button texts and listener.
    if (mWaitingDialog == null) {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      @SuppressLint("InflateParams") View loadingView = LayoutInflater.from(this).inflate(R.layout.view_dialog_waiting, null);
      waitingTip = loadingView.findViewById(R.id.waiting_tips);
      alertBuilder.setView(loadingView);
      // Not cancelable, so the back key and outside taps leave the waiting dialog open until
      // dismissWaitingDialog is called.
      alertBuilder.setCancelable(false);
      mWaitingDialog = alertBuilder.create();
    }
    if (waitingTip != null) {
      waitingTip.setText(words);
    }
    mWaitingDialog.show();
  }

  /**
   * Does nothing when the waiting dialog was never created or is already hidden.
   */
  public void dismissWaitingDialog() {
    if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
      mWaitingDialog.dismiss();
    }
  }

  // 显示结果，点击确定消失
  public void showResultDialog(String words) {
    if (mResultDialog == null) {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      @SuppressLint("InflateParams") View loadingView = LayoutInflater.from(this).inflate(R.layout.view_dialog_result, null);
      resultTip = loadingView.findViewById(R.id.result_tips);
      Button confrimBtn = loadingView.findViewById(R.id.bt_confirm);
      alertBuilder.setView(loadingView);
      alertBuilder.setCancelable(false);
      mResultDialog = alertBuilder.create();

      confrimBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The handler reads mResultDialog at click time, after create has assigned it.
          mResultDialog.cancel();
        }
      });
      confrimBtn.setAllCaps(false);
    }
    if (resultTip != null) {
      resultTip.setText(words);
    }
    mResultDialog.show();
  }

  // 提示点击确定 执行操作
  public void showConfirmDialog(String words, final View.OnClickListener onClickListener) {
    confirmListener = onClickListener;
    if (mConfirmDialog == null) {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      @SuppressLint("InflateParams") View loadingView = LayoutInflater.from(this).inflate(R.layout.view_dialog_result, null);
      confirmTip = loadingView.findViewById(R.id.result_tips);
      Button confrimBtn = loadingView.findViewById(R.id.bt_confirm);
      alertBuilder.setView(loadingView);
      alertBuilder.setCancelable(false);
      mConfirmDialog = alertBuilder.create();

      confrimBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          mConfirmDialog.cancel();
          // The dialog closes first, then the listener runs; the listener is called without a null
          // check, so callers must pass one.
          confirmListener.onClick(view);
        }
      });
      confrimBtn.setAllCaps(false);
    }
    if (confirmTip != null) {
      confirmTip.setText(words);
    }
    mConfirmDialog.show();
  }

  // 提示点击确定 执行操作
  public void showConfirmDialog(String words, String confirm, final View.OnClickListener onClickListener) {
    confirm2Listener = onClickListener;
    if (mConfirm2Dialog == null) {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      @SuppressLint("InflateParams") View loadingView = LayoutInflater.from(this).inflate(R.layout.view_dialog_result, null);
      confirm2Tip = loadingView.findViewById(R.id.result_tips);
      Button confrimBtn = loadingView.findViewById(R.id.bt_confirm);
      confirm2Btn = confrimBtn;
      alertBuilder.setView(loadingView);
      alertBuilder.setCancelable(false);
      mConfirm2Dialog = alertBuilder.create();

      confrimBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          mConfirm2Dialog.cancel();
          confirm2Listener.onClick(view);
        }
      });
      confrimBtn.setAllCaps(false);
    }
    if (confirm2Tip != null) {
      confirm2Tip.setText(words);
      // The button label is set on every call, so a reused dialog shows the confirm text passed
      // this time.
      confirm2Btn.setText(confirm);
    }
    mConfirm2Dialog.show();
  }

  // 提示点击确定 执行操作
  public void showConfirmDialog(String words, String confirm, String cancel, final View.OnClickListener onClickListener) {
    confirm3Listener = onClickListener;
    if (mConfirm3Dialog == null) {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      // Uses its own layout that also holds a cancel button; the other confirm dialogs share the
      // result layout.
      @SuppressLint("InflateParams") View loadingView = LayoutInflater.from(this).inflate(R.layout.view_dialog_confirm, null);
      confirm3Tip = loadingView.findViewById(R.id.result_tips);
      Button confrimBtn = loadingView.findViewById(R.id.bt_confirm);
      confirm3Btn = confrimBtn;
      Button cancelBtn = loadingView.findViewById(R.id.bt_cancel);
      cancel3Btn = cancelBtn;
      alertBuilder.setView(loadingView);
      alertBuilder.setCancelable(false);
      mConfirm3Dialog = alertBuilder.create();

      confrimBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          mConfirm3Dialog.cancel();
          confirm3Listener.onClick(view);
        }
      });
      cancelBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Cancel only closes the dialog; the caller's listener is not run.
          mConfirm3Dialog.cancel();
        }
      });
      confrimBtn.setAllCaps(false);
      cancelBtn.setAllCaps(false);
    }
    if (confirm3Tip != null) {
      confirm3Tip.setText(words);
      confirm3Btn.setText(confirm);
      cancel3Btn.setText(cancel);
    }
    mConfirm3Dialog.show();
  }

  public void dismissResultDialog() {
    if (mResultDialog != null && mResultDialog.isShowing()) {
      mResultDialog.dismiss();
    }
  }

  public void dismissConfirmDialog() {
    if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
      mConfirmDialog.dismiss();
    }
  }

  public void dismissConfirm2Dialog() {
    if (mConfirm2Dialog != null && mConfirm2Dialog.isShowing()) {
      mConfirm2Dialog.dismiss();
    }
  }

  /**
   * EventBus
   *
   * @param event 接受消息
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(BaseMessageEvent event) {
    event.getIntent();
    String action = event.getCmd();
    // Runs on the main thread because of ThreadMode.MAIN; here it only logs the command, and
    // subclasses override it to act on events.
    Log.i(getClass().toString(), "MainActivity onReceive action=" + action);
  }

}
