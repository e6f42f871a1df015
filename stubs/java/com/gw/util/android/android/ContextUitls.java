package com.gw.util.android.android;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for com.gw.util.android.android.ContextUitls (spelling as the library has it), an
 * outside library no registry serves. Written from this tree's only caller (SettingActivity).
 */
public class ContextUitls {

    /**
     * The app's versionName, or "" if the package cannot be found.
     */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
