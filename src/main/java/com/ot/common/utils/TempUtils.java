/*
 * Converts and labels temperatures for display. Values arrive in Celsius, and when
 * BaseUtil.tempUint equals DEGREE_F they are turned into Fahrenheit with the matching sign and
 * unit icon; any other setting keeps Celsius. getTempC goes the other way, from the shown unit
 * back to Celsius.
 */
package com.ot.common.utils;

import com.ot.common.R;

public class TempUtils {
    public static float getTemp(float data){
        if (BaseUtil.tempUint == DEGREE_F) {
            // Cuts to one decimal by truncation, not rounding: 25.05 °C gives 77.09, times 10 is
            // 770.9, the cast gives 770, so the result is 77.0.
            return (int)(tempC2F(data) * 10) / 10.0f;
        }else {
            return data;
        }
    }

    public static String getTempStr(float data){
        if (BaseUtil.tempUint == DEGREE_F) {
            return (int)(tempC2F(data) * 10) / 10.f + "℉";
        }else {
            return data + "℃";
        }
    }

    public static int getTempBg(){
        if (BaseUtil.tempUint == DEGREE_F) {
            return R.mipmap.temp_unit_f;
        }else {
            return R.mipmap.temp_unit_c;
        }
    }
    public static float getTempC(float data){
        if (BaseUtil.tempUint == DEGREE_F) {
            return (float) tempF2C(data);
        }else {
            return data;
        }
    }

    public static String getTemp(){
        if (BaseUtil.tempUint == DEGREE_F) {
            return "℉";
        }else {
            return "℃";
        }
    }
    public static String getShowTemp(float data){
        if (BaseUtil.tempUint == DEGREE_F) {
            // Unlike getTemp(float) and getTempStr, this Fahrenheit value is not cut to one
            // decimal.
            return tempC2F(data) + "℉";
        }else {
            return data + "℃";
        }
    }

    public static final int DEGREE_F = 0x02;//华氏

    /**
     * 摄氏度转华氏度
     * @param c 摄氏度
     * @return 华氏度
     */
    public static double tempC2F(double c){
        double f = 0;
        f = c*1.8 + 32;
        return f;
    }

    /**
     * 华氏度转摄氏度
     * @param f 华氏度
     * @return 摄氏度
     */
    public static double tempF2C(double f){
        double c = 0;
        c = (f-32) / 1.8;
        return c;
    }

}
