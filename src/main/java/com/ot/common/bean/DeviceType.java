package com.ot.common.bean;

/**
 * @ClassName：DeviceType
 * One kind of electrode as TypeUtils lists it. The 6th and 9th constructor arguments are blank in
 * every call and read nowhere, so they are not kept.
 */
public class DeviceType {

    // 设备类型
    private int type;
    // 名称
    private String name;
    // 主数据单位
    private String unit;
    // 图标
    private int resId;
    // 无数据时显示的值
    private double defaultData;
    // 第二个值的标题 (text_voltage / text_current / text_conduction_1r)
    private String dataNameKey;
    // 第二个值的单位
    private String dataUnit;

    public DeviceType(int type, String name, String unit, int resId, double defaultData,
                      String reserved1, String dataNameKey, String dataUnit, String reserved2) {
        this.type = type;
        this.name = name;
        this.unit = unit;
        this.resId = resId;
        this.defaultData = defaultData;
        this.dataNameKey = dataNameKey;
        this.dataUnit = dataUnit;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public double getDefaultData() {
        return defaultData;
    }

    public String getDataNameKey() {
        return dataNameKey;
    }

    public String getDataUnit() {
        return dataUnit;
    }
}
