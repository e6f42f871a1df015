/*
 * Shows the user agreement from the bundled asset agreement.html in a WebView. It reuses the
 * policy screen layout with its title changed, and the back button closes the screen.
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

public class UserAgreementActivity extends BaseActivity {
    private ImageButton backButton;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        getWindow().setStatusBarColor(getColor(R.color.main_bg));

        backButton = findViewById(R.id.ib_back);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(R.string.text_user_agreement);
        mWebView = findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl("file:///android_asset/agreement.html");

        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Quick repeat taps are ignored.
        if(ClickUtils.isFastClick())return;
        if(v==backButton){
            finish();
        }
    }
}
