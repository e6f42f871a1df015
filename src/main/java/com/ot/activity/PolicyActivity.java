/*
 * Shows the privacy policy page bundled in the app's assets inside a WebView under a fixed title,
 * with a back button that closes the screen.
 */
package com.ot.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gw.util.android.android.ClickUtils;
import com.ot.common.activity.BaseActivity;
import com.ot.ilet.rs.R;

public class PolicyActivity extends BaseActivity {

    private WebView mWebView;
    private ImageButton backButton;//返回

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        getWindow().setStatusBarColor(getColor(R.color.colorMain));

        //获取控件
        backButton = findViewById(R.id.ib_back);

        TextView titleText = findViewById(R.id.tv_title);
        titleText.setText(R.string.text_privacy_policy);

        mWebView = findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);//启用JS脚本
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl("file:///android_asset/policy.html");//加载本地html文件
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtils reports as too quick after a previous one are ignored.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v == backButton) {
            finish();
        }
    }
}
