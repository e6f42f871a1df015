/*
 * Holds Celsius readings and shows them in the unit chosen by the static tempUnit field, along
 * with the matching symbol and icon. Every getter reads tempUnit, so changing it switches all
 * displays at once.
 */
package com.ot.common.utils;

import com.ot.common.R;

public class TemperatureUtils {
    public static final String tempUnitC = "℃";
    public static final String tempUnitF = "℉";
    public static final int TEMP_C = 1; // 摄氏
    public static final int TEMP_F = 2; // 华氏
    public static int tempUnit = TEMP_C;

    public static final int TEMP_MODE_MANUAL = 0; // 手动温度
    public static final int TEMP_MODE_AUTO = 1; // 自动温度

    public static float getTemp(float temp){
        if (tempUnit == TEMP_F){
            // The int cast truncates to one decimal instead of rounding: 25.3 gives 77.54, then
            // 775, then 77.5.
            return (int)(tempC2F(temp)*10) / 10.0f;
        }

        return temp;
    }

    public static String getTempStr(float temp){
        if (tempUnit == TEMP_F){
            return (int)(tempC2F(temp)*10) / 10.0f + "";
        }

        return temp + "";
    }

    public static int getTempBg(){
        if (tempUnit == TEMP_F){
            return R.mipmap.temp_unit_f;
        }

        return R.mipmap.temp_unit_c;
    }

    public static float getTempC(float temp){
        if (tempUnit == TEMP_F){
            // Converts the other way, from a value in the shown unit back to Celsius: 77 gives
            // 25.0.
            return (float) tempF2C(temp);
        }

        return temp;
    }

    public static String getTempUnit(){
        if (tempUnit == TEMP_F){
            return tempUnitF;
        }

        return tempUnitC;
    }

    public static String getShowTemp(float temp){
        if (tempUnit == TEMP_F){
            // There is no truncation here, so widening the float to double can print a long
            // fraction.
            return tempC2F(temp) + "";
        }

        return temp + "";
    }

    /**
     * 摄氏转化为华氏
     */
    public static double tempC2F(double temp) {
        return temp * 1.8 + 32;
    }

    /**
     * 华氏转化为摄氏
     */
    public static double tempF2C(double temp) {
        return (temp - 32) / 1.8;
    }
}
