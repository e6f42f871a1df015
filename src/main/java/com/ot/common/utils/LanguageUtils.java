/*
 * Chooses a Locale from the "sp_dj" SharedPreferences and applies it to a Context. The static
 * BaseUtils.languageMode decides how the stored choice is read. In mode 1 it is an int code under
 * "key_language", and in mode 2 it is a language tag string under "key_language_str".
 * updateResources returns a new Context built from the adjusted Configuration, while
 * setDefaultLanguage rewrites the given Context's own Resources in place. With any other mode,
 * updateResources keeps Locale.getDefault() and setDefaultLanguage changes nothing.
 */
package com.ot.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/*
 * 修改语言
 */
public class LanguageUtils {

    public static Context updateResources(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = Locale.getDefault();
        if(BaseUtils.languageMode == 1) {   //正常版
            // A missing key reads as 1 and then goes through the same comparisons as a stored
            // code.
            int status = context.getSharedPreferences("sp_dj", Context.MODE_PRIVATE).getInt("key_language",1);
            if(status == BaseUtils.LANGUAGE_ZH) {
                locale = Locale.CHINESE;
            }
            else if (status == BaseUtils.LANGUAGE_ZH_CN) {
                locale = Locale.SIMPLIFIED_CHINESE;
            }
            else if (status == BaseUtils.LANGUAGE_ZH_HK) {
                locale = Locale.SIMPLIFIED_CHINESE;
            }
            else {
                locale = Locale.ENGLISH;
            }
        } else if(BaseUtils.languageMode == 2) {    //localTag版
            String languageTag = context.getSharedPreferences("sp_dj", Context.MODE_PRIVATE).getString("key_language_str","");
            // "zh-CN" splits into two parts and becomes language "zh" with region "CN". "en" stays
            // one part and is used whole as the language. A tag with three or more parts, such as
            // "zh-Hant-TW", is also passed whole as the language.
            String c[] = languageTag.split("-");
            if(c.length == 2){
                locale = new Locale(c[0], c[1]);  //带地区代码
            } else {
                locale = new Locale(languageTag);
            }
        }
        configuration.setLocale(locale);
        // Setting the layout direction from the locale lets right-to-left languages mirror the
        // layout, which setLocale alone does not do.
        configuration.setLayoutDirection(locale);
        // The caller must use the returned Context, because createConfigurationContext does not
        // switch the original context's resources to the new locale.
        Context updatedContext = context.createConfigurationContext(configuration);
        return updatedContext;
    }

    /**
     * Unlike updateResources, this pushes the locale into the context's existing Resources through
     * updateConfiguration, and it never sets the layout direction.
     */
    public static void setDefaultLanguage(Context context){
        System.out.println("LanguangUtils  --- " + BaseUtils.languageMode);
        if(BaseUtils.languageMode == 1) {   //正常版
            int status = context.getSharedPreferences("sp_dj", Context.MODE_PRIVATE).getInt("key_language",1);
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();

            DisplayMetrics dm = resources.getDisplayMetrics();

            Locale locale = Locale.getDefault();
            Locale locale1 = null;

            System.out.println("language str--- " + locale.getLanguage());
            System.out.println("language status--- " + status);


            if(status == BaseUtils.LANGUAGE_ZH) {
                locale1 = Locale.CHINESE;
            }
            else if (status == BaseUtils.LANGUAGE_ZH_CN) {
                locale1 = Locale.SIMPLIFIED_CHINESE;
            }
            else if (status == BaseUtils.LANGUAGE_ZH_HK) {
                locale1 = Locale.SIMPLIFIED_CHINESE;
            }
            else {
                locale1 = Locale.ENGLISH;
            }
            config.setLocale(locale1);
            resources.updateConfiguration(config,dm);
            // Returning here keeps mode 1 from also running the mode 2 block.
            return;
        }

        if(BaseUtils.languageMode == 2) {   //localTag版
            String languageTag = context.getSharedPreferences("sp_dj", Context.MODE_PRIVATE).getString("key_language_str","");
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();

            DisplayMetrics dm = resources.getDisplayMetrics();

            Locale.getDefault();
            Locale locale1 = null;

            String c[] = languageTag.split("-");
            if(c.length == 2){
                locale1 = new Locale(c[0],c[1]);  //带地区代码
            } else {
                locale1 = new Locale(languageTag);
            }

            config.setLocale(locale1);
            resources.updateConfiguration(config,dm);
        }

    }
}
