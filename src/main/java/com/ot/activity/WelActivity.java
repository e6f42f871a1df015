/*
 * Entry gate that shows a privacy consent dialog until the user has agreed once. privacyCheck
 * reads the boolean "AGREE" from the "file" preferences. If it is set, the app goes straight to
 * BluetoothMainActivity and finishes; otherwise showPrivacy builds a non-cancelable dialog whose
 * text links to PolicyActivity. onClickAgree stores the flag and moves on, while onClickDisagree
 * ends the process. initAssets and getString read a bundled asset as UTF-8 text.
 */
package com.ot.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.gw.util.android.android.ClickUtils;
import com.ot.common.activity.BaseActivity;
import com.ot.ilet.rs.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class WelActivity extends BaseActivity {
    /**
     * Set only by showPrivacy; onClickAgree dismisses it, so agreeing assumes the dialog has been
     * shown.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wel);
        getWindow().setStatusBarColor(Color.parseColor("#ffffff"));
        privacyCheck();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and hides the action bar if the theme provides one.
        hide();
    }

    private void hide() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    public void onClickAgree(View view) {
        if (ClickUtils.isFastClick()) return;
        dialog.dismiss();
        // apply saves in the background; the flag makes the next privacyCheck skip the dialog.
        getSharedPreferences("file", MODE_PRIVATE).edit().putBoolean("AGREE", true).apply();
        startActivity(new Intent(this, BluetoothMainActivity.class));
        WelActivity.this.finish();
    }

    public void onClickDisagree(View view) {
        // Ends the whole process instead of only finishing the activity, so the app cannot be used
        // without consent.
        System.exit(0);
    }

    //创建仿真dialog
    public void showPrivacy() {
        View customview = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
        TextView tvTitle = customview.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.text_privacy_policy);
        TextView tvContent = customview.findViewById(R.id.tv_content);
        Spannable mSpan = Spannable.Factory.getInstance().newSpannable(
                Html.fromHtml(this.getString(R.string.text_privacy_policy_prompt)));
        ClickableSpan policySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if(ClickUtils.isFastClick())return;
                Intent intent = new Intent(WelActivity.this, PolicyActivity.class);
                startActivity(intent);
            }
        };
        // Characters 24 to 29 of the rendered prompt (end exclusive) become the policy link;
        // changing that string's text means moving these offsets.
        mSpan.setSpan(policySpan, 24, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan span2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Log.d("main", "textview clicked");
            }
        };

        tvContent.setText(mSpan);
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        //显示dialog
        dialog = new AlertDialog.Builder(this)
                .setView(customview)
                .show();

        DisplayMetrics d = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(d);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Sized from the screen: four fifths wide and a third high, e.g. 1080 x 2400 pixels gives
        // 864 x 800.
        params.width = d.widthPixels * 4 / 5;
        params.height = d.heightPixels * 3 / 9;
        // Back presses and outside taps cannot close it, leaving agree or disagree as the only
        // ways out.
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }


    public String initAssets(String assetsName) {
        String data = null;
        // try-with-resources closes the stream; on an IOException the method returns null.
        try (InputStream open = this.getAssets().open(assetsName)) {
            data = getString(open);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            // Each line gets a trailing newline, so "a\r\nb" becomes "a\nb\n"; a read error
            // returns what was read so far.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public void privacyCheck() {
        Boolean agree = getSharedPreferences("file", MODE_PRIVATE)
                .getBoolean("AGREE", false);
        // Defaults to false, so a fresh install or cleared preferences shows the dialog.
        if (agree) {
            // 同意，进入
            startActivity(new Intent(this, BluetoothMainActivity.class));
            WelActivity.this.finish();
        } else {
            //创建仿真dialog
            showPrivacy();
        }
    }
}
