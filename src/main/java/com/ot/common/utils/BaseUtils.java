/*
 * Keeps app-wide settings, command codes and pH calibration math as static members of one class.
 * Mutable static fields such as connectWay, language, dataDecimal and the activities list are
 * shared by every caller, while final fields hold command codes, preference keys, broadcast
 * actions and buffer tables. getPH reads a buffer pH from TS and one of two table sets picked by
 * phMode, interpolating between 5-degree steps. getV gives the theoretical voltage for a pH and
 * temperature, and check compares a reading with it. getVoLevel matches a voltage to a standard,
 * getCalK turns two calibration points into a slope percentage, and getFormatData renders numbers
 * with a fixed decimal count.
 */
package com.ot.common.utils;

import android.app.Activity;

import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.ConnectWay;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class BaseUtils {

    /**
     * 是否测试模式
     */
    public static boolean isTest = false;

    /**
     * 连接方式
     */
    public static ConnectWay connectWay = ConnectWay.BULETOOH;

    public static boolean multilingual = false;

    public static boolean connecting = false;

    public static final int DECIMAL2 = 2;
    public static final int DECIMAL3 = 3;

    /**
     * Hashtable methods are synchronized, and it throws NullPointerException on a null key or
     * value.
     */
    public static Map<String, DeviceDataBean> usbDeviceDataMap = new Hashtable<>();

    public static String bleSearchServiceUuidString = "0000FFF0-0000-1000-8000-00805F9B34FB";
    public static String bleServiceUuidString = "0000FF00-0000-1000-8000-00805F9B34FB";
    /**
     * The write and notify entries hold the same UUID string.
     */
    public static String bleWriteUuidString = "0000FFE1-0000-1000-8000-00805F9B34FB";
    public static String bleNotifyUuidString = "0000FFE1-0000-1000-8000-00805F9B34FB";


    /**
     * All command codes in this class are distinct ints, so a new code must not reuse any of them.
     */
    public static final int COMMAND_START_SCAN = 101;

    /**
     * 蓝牙连接相关数据
     */
    public static final int COMMAND_BLUETOOTH_DISCONNECT = 301;

    /**
     * USB连接相关数据
     */
    public static final int COMMAND_USB_CONNECT = 401;
    public static final int COMMAND_USB_DISCONNECT = 402;

    public static final int COMMAND_UPDATE_CONNECT_DATA = 202;

    /**
     * 读取设备配置信息
     */
    public static final int COMMAND_READ_DEVICE_SETTING = 1000;
    public static final int COMMAND_READ_DEVICE_SETTING_CALLBACK = 1001;

    /**
     * 写入设备配置信息  setting
     */
    public static final int COMMAND_WRITE_DEVICE_SETTING = 2000;

     /**
     * 写入设备配置信息 76
    */
    public static final int COMMAND_WRITE_DEVICE_SETTING_76 = 20076;

    /**
     * 写入设备配置信息 78
     */
    public static final int COMMAND_WRITE_DEVICE_SETTING_78 = 20078;

    /**
     * 写入设备配置信息 134
     */
    public static final int COMMAND_WRITE_DEVICE_SETTING_134 = 20134;

    /**
     * 读取设备配置信息 22
     */
    public static final int COMMAND_READ_DEVICE_SETTING_22= 10022;

    /**
     * 读取设备配置信息 23
     */
    public static final int COMMAND_READ_DEVICE_SETTING_23= 10023;

    /**
     * 读取设备配置信息 76
     */
    public static final int COMMAND_READ_DEVICE_SETTING_76= 10076;
    /**
     * The other numbered reads are 10000 plus their suffix (10022, 10076), but this one is 1050,
     * not 10050.
     */
    public static final int COMMAND_READ_DEVICE_SETTING_50= 1050;
    /**
     * 更新设备温度模式
     */
    public static final int COMMAND_UPDATE_DEVICE_TEMP_MODE = 203;

    /**
     * 更新实时数据
     */
    public static final int COMMAND_UPDATE_DATA = 201;

    public static final int COMMAND_UPDATE_DATA_SHOW = 204;

    /**
     * 读取设备数据
     */
    public static final int COMMAND_READ_DEVICE_DATA =  1010;
    public static final int COMMAND_READ_DEVICE_DATA_CALLBACK =  1011;

    public static final int COMMAND_READ_DEVICE_SETTING_RESET= 1002;
    public static final int COMMAND_READ_DEVICE_SETTING_RESET_CALLBACK = 1003;

    public static final int COMMAND_WRITE_DEVICE_40= 30040;
    public static final int COMMAND_WRITE_DEVICE_40_CALLBACK = 30041;

    public static final int COMMAND_READ_DEVICE_SETTING_24 = 10024;

    /**
     * 保存校准值
     */
    public static final int COMMAND_WRITE_DEVICE_CAL = 30000;
    public static final int COMMAND_WRITE_DEVICE_CAL_PH = 30001;
    public static final int COMMAND_WRITE_DEVICE_CAL_VO = 30002;
    /**
     * Most callback codes are their request plus one (1010 to 1011, 30012 to 30013), but this one
     * is three above COMMAND_WRITE_DEVICE_CAL. The two codes in between are
     * COMMAND_WRITE_DEVICE_CAL_PH and COMMAND_WRITE_DEVICE_CAL_VO.
     */
    public static final int COMMAND_WRITE_DEVICE_CAL_CALLBACK = 30003;

    public static final int COMMAND_READ_DEVICE_SETTING_20 = 10020;

    public static final int COMMAND_CAL_SAVE = 30012;
    public static final int COMMAND_CAL_SAVE_CALLBACK = 30013;

    public static final int COMMAND_READ_DEVICE_CAL_DEFAULT = 30005;
    public static final int COMMAND_READ_DEVICE_CAL_DEFAULT_CALLBACK = 30006;

    public static final int COMMAND_CAL_TYPE2 = 30007;
    public static final int COMMAND_CAL_TYPE2_CALLBACK = 30008;

    /**
     * 取消校准
     */
    public static final int COMMAND_WRITE_DEVICE_CAL_CANCEL = 30010;
    public static final int COMMAND_WRITE_DEVICE_CAL_CANCEL_CALLBACK = 30011;

    public static final String KEY_SP = "sp_dj";

    /******************** sp 相关   *******************************/
    public static final String KEY_TEMP_UINT = "key_temp_unit";
    public static final String KEY_TEMP_DATA_DECIMAL = "key_data_decimal";
    /********************* 接收器相关  *******************************/
    public static final String ACTION_BASE_RECEIVER="android.intent.action.main.BaseReceiver";
    public static final String ACTION_BLE_COMMON_RECEIVER="android.intent.action.ble.commandReceiver";
    public static final String ACTION_TASK_RECEIVER="android.intent.action.TaskService.CommandReceiver";


    /******************** 多语言相关   *******************************/
    public static final int LANGUAGE_ZH = 1;
    /**
     * getPH and getVoLevel compare their phMode argument with this value (2). Passing 2 selects
     * the NIST tables and standards, and any other value selects the USA ones.
     */
    public static final int LANGUAGE_EN = 2;
    public static final int LANGUAGE_MS = 3;

    public static final int LANGUAGE_ZH_CN = 101;
    public static final int LANGUAGE_ZH_HK = 102;



    public static final String LANGUAGE_ZH_STR = "zh";
    public static final String LANGUAGE_EN_STR = "en";
    public static final String LANGUAGE_MS_STR = "ms";

    public static final String LANGUAGE_ZH_CN_STR = "zh-CN";
    public static final String LANGUAGE_ZH_HK_STR = "zh-HK";

    public static String KEY_AUTO_SAVE_TIME = "key_auto_save_time";
    public static final String KEY_LANGUAGE = "key_language";
    public static final String KEY_LANGUAGE_STR = "key_language_str";

    public static int language = LANGUAGE_EN;
    public static String selectLanguage = "";
    public static int languageMode = 1;


    public static final int DEFAULT_AUTO_SAVE_TIME = 5;
    public static int autoSaveTime = 5;

    public static boolean autoSave = false;
    public static final String KEY_DATA_COLLECT_MODE = "key_data_collect_mode";
    public static int dataDecimal = 2;
    public static int dataCollecMode = 1;

    public static final int DATA_COLLECT_MODE_SINGLE = 1;
    public static final int DATA_COLLECT_MODE_CONT = 2;
    /**
     * 连接断开时间
     */
    public static final long OUTLINE_TIME = 10 * 1000;
    /**
     * The static block below fills these lists once, when the class is initialized. Each is a
     * mutable ArrayList shared by all callers, so a change made by one caller is seen by all.
     */
    public static List<String> tempModeList = new ArrayList<>();
    public static List<String> shutdownTimeList = new ArrayList<>();
    public static List<String> phModeList = new ArrayList<>();
    static {
        tempModeList.add("自动");
        tempModeList.add("手动");
        shutdownTimeList.add("20分钟");
        shutdownTimeList.add("1小时");
        shutdownTimeList.add("2小时");
        shutdownTimeList.add("永不关机");
        phModeList.add("USA(4-7-10)");
        phModeList.add("NIST(4-6-9)");
    }

    /**
     * DecimalFormat rounds HALF_EVEN by default, so decimalFormat2 formats 0.125 as "0.12" and
     * 0.375 as "0.38".
     */
    public static DecimalFormat decimalFormat0 = new DecimalFormat("0");
    public static DecimalFormat decimalFormat1 = new DecimalFormat("0.0");
    public static DecimalFormat decimalFormat2 = new DecimalFormat("0.00");
    public static DecimalFormat decimalFormat3 = new DecimalFormat("0.000");
    public static DecimalFormat decimalFormat4 = new DecimalFormat("0.0000");

    /**
     * There are 21 temperatures from 0 to 100 in steps of 5. Index i of every pH table below is
     * the buffer value at TS[i], so all tables must keep exactly 21 entries.
     */
    public static double[] TS =  {0.0,5.0,10.0,15.0,20.0,25.0,30.0,35.0,40.0,45.0,50.0,55.0,
            60.0,65.0,70.0,75.0,80.0,85.0,90.0,95.0,100.0};

    /**
     * Columns 1, 2 and 5 hold the same values in the USA and NIST sets; only columns 3 and 4
     * differ.
     */
    public static final double[] USA_PH1 = {1.668, 1.669, 1.671, 1.673, 1.676, 1.680,
            1.684, 1.688, 1.694, 1.700, 1.706, 1.713,
            1.721, 1.730, 1.739, 1.749, 1.759, 1.770,
            1.782, 1.795, 1.808};

    public static final double[] USA_PH2 = {4.0, 4.0, 4.0, 4.0, 4.0, 4.01, 4.02, 4.02, 4.03, 4.04,
            4.06, 4.07, 4.09,4.10, 4.12, 4.14, 4.16, 4.19,
            4.21, 4.24, 4.26};




    public static final double[] USA_PH3 = {7.11, 7.08, 7.06, 7.03, 7.01, 7.00,
            6.98, 6.97, 6.97, 6.96, 6.96, 6.97,
            6.97, 6.98, 6.99, 7.01, 7.03, 7.05,
            7.08, 7.11, 7.14};

    public static final double[] USA_PH4 = {10.32, 10.25, 10.18, 10.12, 10.06, 10.01,
            9.97, 9.93, 9.89, 9.86, 9.83, 9.81,
            9.79, 9.78, 9.78, 9.78, 9.78, 9.79, 9.80,
            9.82, 9.85};

    public static final double[] USA_PH5 = {13.416, 13.210, 13.011, 12.820, 12.637, 12.460, 12.292,
            12.130,11.975, 11.828, 11.697, 11.553, 11.426, 11.299, 11.172,
            11.045, 10.918, 10.791, 10.664, 10.537, 10.410};



    public static final double[] NIST_PH1 = {1.668, 1.669, 1.671, 1.673, 1.676, 1.680,
            1.684, 1.688, 1.694, 1.700, 1.706, 1.713,
            1.721, 1.730, 1.739, 1.749, 1.759, 1.770,
            1.782, 1.795, 1.808};

    public static final double[] NIST_PH2 = {4.0, 4.0, 4.0, 4.0, 4.0, 4.01, 4.02, 4.02, 4.03, 4.04,
            4.06, 4.07, 4.09,4.10, 4.12, 4.14, 4.16, 4.19,
            4.21, 4.24, 4.26};

    public static final double[] NIST_PH3 = {6.98, 6.95, 6.92, 6.90, 6.88, 6.87, 6.85,
            6.84, 6.84, 6.83, 6.83, 6.84, 6.84, 6.85, 6.87,
            6.88, 6.90, 6.93,6.95, 6.98, 7.00};

    public static final double[] NIST_PH4 = {9.45, 9.39, 9.33, 9.28, 9.23, 9.18,
            9.14, 9.11, 9.07, 9.05, 9.02, 9.00, 8.98,
            8.97, 8.96, 8.96, 8.96, 8.96, 8.97, 8.98, 8.99};

    public static final double[] NIST_PH5 = {13.416, 13.210, 13.011, 12.820, 12.637, 12.460, 12.292,
            12.130,11.975, 11.828, 11.697, 11.553, 11.426, 11.299, 11.172,
            11.045, 10.918, 10.791, 10.664, 10.537, 10.410};

    /**
     * getVoLevel maps position i to level i + 1. The two sets differ only at positions 2 and 3.
     */
    public static float[] usaVoStandard = {314.7f, 176.9f, 0f, -178.1f, -323.0f};
    public static float[] nistVoStandard = {314.7f , 176.9f , 7.7f , -129.0f , -323.0f};

    /**
     * 按温度查表取标准pH值
     */
    public static double getPH(int phMode, int column, double temp) {
        // 温度正好落在表中时的下标，落在两档之间时为 -1
        int index = 0;
        // On the clamped paths both bounds stay -1, which is harmless because index is then 0 or
        // the last step and the method returns early. Between steps, minIndex ends as the last
        // step below temp and maxIndex as the first step above it.
        int minIndex = -1;
        int maxIndex = -1;
        // Temperatures at or below 0 keep index 0, and those at or above 100 take the last step.
        // For example, USA column 4 at -3 returns 10.32, and at 120 returns 9.85.
        if(temp<=0||temp>=100) {
            if(temp>=100) {
                index = TS.length - 1;
            }
        }else {
            index = -1;
            // Here 0 < temp < 100, so TS[0] = 0 always becomes minIndex and the loop stops on a
            // match or a larger step. A NaN temp fails every comparison, leaves maxIndex at -1,
            // and makes TS[maxIndex] below throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < TS.length; i++) {
                double step = TS[i];
                if (step == temp) {
                    index = i;
                    break;
                } else if (step > temp) {
                    maxIndex = i;
                    break;
                }
                minIndex = i;
            }
        }
        double diffStep = 0;
        double diffPh = 0;
        double minStep = 0;
        // phMode 2 uses the NIST set. Columns 2 to 5 pick their table, and any other column, such
        // as 0 or 6, falls back to table 1. An exact match returns the table entry directly, for
        // example NIST column 3 at 25 gives index 5 and returns 6.87.
        if(phMode==BaseUtils.LANGUAGE_EN){
            if(index>=0){
                if(column==2){
                    return NIST_PH2[index];
                }
                if(column==3){
                    return NIST_PH3[index];
                }
                if(column==4){
                    return NIST_PH4[index];
                }
                if(column==5){
                    return NIST_PH5[index];
                }
                return NIST_PH1[index];
            }

            // Column 1 values are loaded first as the default, and a matching column block
            // overwrites all three values.
            diffStep = TS[maxIndex] - TS[minIndex];
            double maxStep = NIST_PH1[maxIndex];
            minStep = NIST_PH1[minIndex];
            diffPh = maxStep - minStep;
            if(column==2){
                maxStep = NIST_PH2[maxIndex];
                minStep = NIST_PH2[minIndex];
                diffPh = maxStep - minStep;
            }
            if(column==3){
                maxStep = NIST_PH3[maxIndex];
                minStep = NIST_PH3[minIndex];
                diffPh = maxStep - minStep;
            }
            if(column==4){
                maxStep = NIST_PH4[maxIndex];
                minStep = NIST_PH4[minIndex];
                diffPh = maxStep - minStep;
            }
            if(column==5){
                maxStep = NIST_PH5[maxIndex];
                minStep = NIST_PH5[minIndex];
                diffPh = maxStep - minStep;
            }
            // When the two steps hold equal values, interpolation would add nothing, so the value
            // at maxIndex is returned as is.
            if(diffPh==0){
                if(column==2){
                    return NIST_PH2[maxIndex];
                }
                if(column==3){
                    return NIST_PH3[maxIndex];
                }
                if(column==4){
                    return NIST_PH4[maxIndex];
                }
                if(column==5){
                    return NIST_PH5[maxIndex];
                }
                return NIST_PH1[maxIndex];
            }
        }else {
            if(index>=0){
                if(column==2){
                    return USA_PH2[index];
                }
                if(column==3){
                    return USA_PH3[index];
                }
                if(column==4){
                    return USA_PH4[index];
                }
                if(column==5){
                    return USA_PH5[index];
                }
                return USA_PH1[index];
            }


            diffStep = TS[maxIndex] - TS[minIndex];
            double maxStep = USA_PH1[maxIndex];
            minStep = USA_PH1[minIndex];
            diffPh = maxStep - minStep;
            if(column==2){
                maxStep = USA_PH2[maxIndex];
                minStep = USA_PH2[minIndex];
                diffPh = maxStep - minStep;
            }
            if(column==3){
                maxStep = USA_PH3[maxIndex];
                minStep = USA_PH3[minIndex];
                diffPh = maxStep - minStep;
            }
            if(column==4){
                maxStep = USA_PH4[maxIndex];
                minStep = USA_PH4[minIndex];
                diffPh = maxStep - minStep;
            }
            if(column==5){
                maxStep = USA_PH5[maxIndex];
                minStep = USA_PH5[minIndex];
                diffPh = maxStep - minStep;
            }
            // For example, USA column 2 at 12 reads 4.0 at both 10 and 15, so it returns 4.0.
            if(diffPh==0){
                if(column==2){
                    return USA_PH2[maxIndex];
                }
                if(column==3){
                    return USA_PH3[maxIndex];
                }
                if(column==4){
                    return USA_PH4[maxIndex];
                }
                if(column==5){
                    return USA_PH5[maxIndex];
                }
                return USA_PH1[maxIndex];
            }
        }
        // Between steps, each column interpolates between its two steps (minStep and diffPh were
        // taken from its table above). For example, NIST column 1 at temp 12 gives
        // 1.671 + (12 − 10) / 5 × 0.002 = 1.6718, and column 3 at temp 22 gives
        // 6.88 - 0.01 * 2 / 5 = 6.876.
        return (minStep + (temp - TS[minIndex]) / diffStep * diffPh);
    }

    /**
     * Returns true when the reading is within 60 of getV. For example, ph 4 at 25 gives about
     * 177.48, so a reading of 176.9 passes and 100 fails.
     */
    public static boolean check(double ph, double temp, double voValue) {
        double diff = 60;
        double v = getV(ph,temp);
        // The test is negated rather than written as > 60, so a NaN difference also returns false.
        if(!(Math.abs(v-voValue) <= diff)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the 1-based position of the first standard within 60 of voValue, or 0 when none is
     * close enough. For example, NIST with -140 misses 314.7, 176.9 and 7.7, then matches -129 at
     * a distance of 11 and returns 4.
     */
    public static int getVoLevel(double voValue,int phMode) {
        double diff = 60;
        int voLevel = 0;
        if(phMode == BaseUtils.LANGUAGE_EN) {
            for (int i = 0; i < nistVoStandard.length; i++) {
                if (!(Math.abs(nistVoStandard[i] - voValue) <= diff)) {
                    continue;
                }
                voLevel = i + 1;
                break;
            }
        }else {
            for (int i = 0; i < usaVoStandard.length; i++) {
                if (!(Math.abs(usaVoStandard[i] - voValue) <= diff)) {
                    continue;
                }
                voLevel = i + 1;
                break;
            }
        }
        return voLevel;
    }

    /**
     * The factor (temp + 273) / 298 is 1 at temp 25, so ph 10 at 25 gives 59.159 × (7 − 10) =
     * -177.477, and ph 7 gives 0 at any temperature.
     */
    public static double getV(double ph, double temp) {
        return  59.159 *(7 - ph)* ((temp + 273) / 298);
    }

    public static int calTestTimes = 10;

    public static int calWaitTimes = 20;

    public static float getCalK(float v1,float v2,float ph1,float ph2,float t) {
        System.out.println("k---v1=="+v1);
        System.out.println("k---v2=="+v2);
        System.out.println("k---ph1=="+ph1);
        System.out.println("k---ph2=="+ph2);
        System.out.println("k---t=="+t);
        // k is the measured mV per pH between the two points, times 100, divided by the
        // theoretical slope at temperature t. For example, v1 176.9 at ph1 4 and v2 -178.1 at ph2
        // 10 at 25 give -35500 / 6 / 59.159 ≈ -100.0. With equal ph1 and ph2, float division
        // yields Infinity or NaN instead of throwing.
        float k = (v2-v1)*100f/(ph2-ph1)*1f/((t+273f)/298f*59.159f);
        try {
            System.out.println("k---kk=="+k);
        } catch (Exception e) {
            e.printStackTrace();
            // k is reset to 0 only if printing it throws.
            k = 0;
        }
        return k;
    }

    public static String getFormatData(double data,int dataDecimal) {

        // dataDecimal values 0 to 4 pick the matching pattern, so 3.14159 with 2 gives "3.14".
        if (dataDecimal == 0) {
            return "" + decimalFormat0.format(data);
        }
        if (dataDecimal == 1) {
            return "" + decimalFormat1.format(data);
        }
        if (dataDecimal == 2) {
            return "" + decimalFormat2.format(data);
        }
        if (dataDecimal == 3) {
            return "" + decimalFormat3.format(data);
        }
        if (dataDecimal == 4) {
            return "" + decimalFormat4.format(data);
        }
        // Any other count, including a negative or a value above 4, falls back to four decimals.
        return "" + decimalFormat4.format(data);
    }

    /**
     * dataDecimal is ignored; the value is always formatted with one decimal.
     */
    public static String getType6Data(double data,int dataDecimal) {
        return "" + decimalFormat1.format(data);
    }

    /**
     * The list keeps strong references to each activity until removeActivity is called for it.
     */
    public static List<Activity> activities = new ArrayList<>();

    /**
     * Adding the same activity twice stores it twice, because ArrayList does not reject
     * duplicates.
     */
    public static void addActivity(Activity activity) {
        activities.add(activity);

    }

    /**
     * ArrayList.remove drops only the first equal entry and does nothing when the activity is
     * absent.
     */
    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

}
