/*
 * Applies the saved app language from the "sp_dj" preferences key "key_language", falling back to
 * BaseUtil.language, by changing the locale in the context's resource configuration.
 */
package com.ot.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguangUtils {
    public static void setDefaultLanguage(Context context) {
        System.out.println("LanguangUtils  --- ");
        SharedPreferences sf = context.getSharedPreferences("sp_dj" ,Context.MODE_PRIVATE);
        int languageFlag = sf.getInt("key_language",BaseUtil.language);
        Resources resources = context.getResources();//获得res资源对象
        Configuration config = resources.getConfiguration();//获得设置对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        Locale.getDefault();

        // Only flag 2 selects English; every other value selects Chinese.
        if(languageFlag == 2){
            config.setLocale(Locale.ENGLISH);
        }else { //中
            config.setLocale(Locale.CHINESE);
        }
        resources.updateConfiguration(config,dm);
    }

}
