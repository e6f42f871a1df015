/*
 * Maps device type codes to display information and turns raw readings into the value, unit and
 * icon to show. Codes 7 and 8 are variants of type 6, and getBigType folds them to 6 before any
 * map lookup. For type 6, a separate model number (1 TDS, 2 RES, 3 SALT, anything else COND) picks
 * the derived quantity. getTypeInfo edits the shared map entry, while getShowMainData builds a
 * fresh TypeData each call.
 */
package com.ot.common.utils;

import com.ot.common.R;
import com.ot.common.bean.DeviceType;
import com.ot.common.consts.DataNumber;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeUtils {

    /**
     * Positions 0 to 3 line up with the model numbers that getTypeInfo and getShowMainData use for
     * type 6.
     */
    public final static List<String> type6ShowModelList = new ArrayList<String>();
    static {
            type6ShowModelList.add("COND");
            type6ShowModelList.add("TDS");
            type6ShowModelList.add("RES");
            type6ShowModelList.add("SALT");
    }
    /**
     * Keys are 1, 2, 3, 4 and 6, with no entry for 5. Codes 7 and 8 need getBigType before a
     * lookup.
     */
    private static final Map<Integer, DeviceType> deviceTypeMap = new HashMap<>();
    // 设备模式对应的设备信息map

    static {
        DeviceType typePH = new DeviceType(1, "pH", "pH", R.mipmap.type_1_ph,
                7d, "", "text_voltage", "mV", "");
        DeviceType typeORP = new DeviceType(2, "ORP", "mV", R.mipmap.type_2_orp,
                0d, "", "text_voltage", "mV", "");
        DeviceType typeION = new DeviceType(3, "ION", "mg/L", R.mipmap.type_3_ion,
                0d, "", "text_voltage", "mV", "");

        DeviceType typeDO = new DeviceType(4, "DO", "mg/L", R.mipmap.type_4_do,
                8.25d, "", "text_current", "µA", "");

        DeviceType typeCond = new DeviceType(6, "COND", "µS/cm", R.mipmap.type_6_cond,
                0d, "", "text_conduction_1r", "µS", "");

        // 保存设备模式
        deviceTypeMap.put(typePH.getType(), typePH);
        deviceTypeMap.put(typeORP.getType(), typeORP);
        deviceTypeMap.put(typeION.getType(), typeION);
        deviceTypeMap.put(typeDO.getType(), typeDO);
        deviceTypeMap.put(typeCond.getType(), typeCond);
    }

    /**
     * Returns null for codes not in the map. For type 6, the icon and unit are written onto the
     * one stored DeviceType, so they persist for later getType or getTypeInfo callers until the
     * next call with another model.
     */
    public static DeviceType getTypeInfo(int deviceType, int model) {
        deviceType = getBigType(deviceType);
        DeviceType type = deviceTypeMap.get(deviceType);
        if (type == null) return null;

        if (deviceType != 6) {
            return type;
        }
        // This initial "COND" is always replaced by one of the branches below except the final
        // else, so an unknown model keeps "COND" as its unit.
        String unit = "COND";
        if(model == 1) {
            unit = "mg/L";
            type.setResId(R.mipmap.type_6_tds);
        } else if(model == 2) {
            unit = "kΩ·cm";
            type.setResId(R.mipmap.type_6_res);
        } else if(model == 3) {
            unit = "ppt";
            type.setResId(R.mipmap.type_6_salt);
        } else {
            type.setResId(R.mipmap.type_6_cond);
        }
        type.setUnit(unit);
        return type;
    }

    public static DeviceType getType(int deviceType){
        return deviceTypeMap.get(deviceType);
    }

    /**
     * Codes 6, 7 and 8 show as "1", "10" and "0.1". Any other code shows "0".
     */
    public static String getShowK(int k) {
        if (k == 6){
            return "1";
        }else if (k == 7){
            return "10";
        }else if (k == 8){
            return "0.1";
        }
        return "0";
    }

    public static int getK(int k) {
        return k;
    }

    /**
     * Code 7 gives 12880 and code 8 gives 84. Any other code, including 6, gives 1413, the same
     * values that getType6ShowCalByK labels.
     */
    public static float getType6CalByK(int k) {
        if (k == 7){
            return 12880;
        }else if (k == 8){
            return 84;
        }

        return 1413;
    }

    public static String getType6ShowCalByK(int k) {
        if (k == 7){
            return "12880µS/cm";
        }else if (k == 8){
            return "84µS/cm";
        }

        return "1413µS/cm";
    }

    /**
     * deviceType is not folded here, so 7 and 8 reach the type 6 branch directly because they are
     * at least 6.
     */
    public static TypeData getShowMainData(int deviceType, int model, double orgMainData, int decimalPlace) {
        double mainData;
        int resId;
        String unit;

        if (deviceType < 6) {
            DeviceType typeInfo = TypeUtils.getType(deviceType);
            BigDecimal bigDecimal = BigDecimal.valueOf(orgMainData);
            // HALF_UP on the exact decimal form: 7.005 with decimalPlace 2 gives 7.01.
            bigDecimal = bigDecimal.setScale(decimalPlace, RoundingMode.HALF_UP);
            return new TypeData(typeInfo.getResId(), bigDecimal.doubleValue(), typeInfo.getUnit());
        } else {
            int tdsDecimalPlace;
            // The decimal count comes from the raw conductivity, not the derived value, so TDS and
            // SALT share it.
            tdsDecimalPlace = getType6Decimal(orgMainData);

            if(model == 1){
                resId = R.mipmap.type_6_tds;
                unit = "mg/L";
                if (orgMainData>=2000){
                    // Dividing by 2 always terminates, so the unscaled divide cannot throw. For
                    // example, 12880 gives 6440.0 at scale 1, and 1413 gives 706.5 at scale 1.
                    mainData = BigDecimal.valueOf(orgMainData).divide(BigDecimal.valueOf(2)).setScale(1,RoundingMode.HALF_UP).doubleValue();
                }else {
                    mainData = BigDecimal.valueOf(orgMainData).divide(BigDecimal.valueOf(2)).setScale(tdsDecimalPlace,RoundingMode.HALF_UP).doubleValue();
                }
            } else if(model == 2) {
                resId = R.mipmap.type_6_res;
                unit = "kΩ·cm";
                BigDecimal bigData = BigDecimal.valueOf(orgMainData);
                // Resistivity is 1000 divided by the conductivity, at 2 decimals: 1413 gives 0.71.
                // Without the zero check, the divide would throw ArithmeticException.
                if (bigData.compareTo(BigDecimal.ZERO)!=0){
                    BigDecimal bigDivide = BigDecimal.valueOf(1000);
                    mainData = bigDivide.divide(bigData,2, RoundingMode.HALF_UP).doubleValue();
                }else {
                    mainData = 0;
                }
            } else if(model == 3) {
                resId = R.mipmap.type_6_salt;
                BigDecimal a = DataNumber.COND_SALT_A;
                BigDecimal b = DataNumber.COND_SALT_B;
                BigDecimal c = DataNumber.COND_SALT_C;
                // x is the conductivity in thousands, fed into a*x² + b*x + c with coefficients
                // from DataNumber.
                BigDecimal x = BigDecimal.valueOf(orgMainData / 1000);

                BigDecimal bigResult = a.multiply(x).multiply(x).add(b.multiply(x)).add(c);
                unit = "ppt";
                if(orgMainData >= 2000){
                    mainData = bigResult.setScale(1,RoundingMode.HALF_UP).doubleValue();
                } else {
                    mainData = bigResult.setScale(tdsDecimalPlace,RoundingMode.HALF_UP).doubleValue();
                }
                // Negative results, which the quadratic can give for low conductivity, are shown
                // as 0.
                if(mainData < 0){
                    mainData = 0;
                }
            } else {
                resId = R.mipmap.type_6_cond;
                unit = "µS/cm";
                int decimals;
                // Larger readings keep fewer decimals: 1413.26 gives 1413.0, 84.346 gives 84.35,
                // and 5.1234 gives 5.123.
                if(Math.abs(orgMainData) >= 1000) {
                    decimals = 0;
                } else if(Math.abs(orgMainData) >= 100) {
                    decimals = 1;
                } else if(Math.abs(orgMainData) >= 10) {
                    decimals = 2;
                }else{
                    decimals = 3;
                }
                BigDecimal bigDecimal = BigDecimal.valueOf(orgMainData).setScale(decimals, RoundingMode.HALF_UP);
                mainData = bigDecimal.doubleValue();
            }
        }

        return new TypeData(resId, mainData, unit);
    }

    /**
     * Codes 7 and 8 share type 6's map entry and model handling.
     */
    public static int getBigType(int type){
        if (type == 7 || type == 8){
            return 6;
        }

        return type;
    }



    /**
     * Holds the value getShowMainData returns: an icon resource, the already rounded number and
     * its unit text.
     */
    public static class TypeData{
        private int resId;
        private double mainData;
        private String unit = "";

        public TypeData() {
        }

        public TypeData(int resId, double mainData, String unit) {
            this.resId = resId;
            this.mainData = mainData;
            this.unit = unit;
        }

        public int getResId() {
            return resId;
        }

        public void setResId(int resId) {
            this.resId = resId;
        }

        public double getMainData() {
            return mainData;
        }

        public void setMainData(double mainData) {
            this.mainData = mainData;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }
    }

    /**
     * Returns the decimal count for a reading: 2000 or more gives 2, 100 to under 2000 gives 1, 1
     * to under 100 gives 2, and below 1 (including negatives) gives 3. For example, 1413 gives 1
     * and 0.5 gives 3.
     */
    public static int getType6Decimal(double value){
        if (value >= 2000){
            return 2;
        }else if (value >= 100){
            return 1;
        }else if (value >= 1){
            return 2;
        }

        return 3;
    }
}
