package com.gw.util.android.android;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for com.gw.util.android.android.ActivityUtils, an outside library no registry serves.
 * Written from this tree's only caller (BaseActivity in landscape).
 */
public class ActivityUtils {

    /**
     * Hides the action bar and the navigation bar; the status bar too unless keepStatusBar.
     */
    public static void activityBarHide(Activity activity, boolean keepStatusBar) {
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().hide();
        }
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (!keepStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
