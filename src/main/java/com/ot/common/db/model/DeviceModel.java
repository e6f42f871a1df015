/*
 * ORMLite entity for one known device in ilet_device. It holds the device's identity (name, first
 * name, mac, firmware and hardware info), its latest reading and temperature, its measurement
 * settings and its online state. mac is the unique key DeviceDao looks rows up by, while hold,
 * auto_save, online, online_time and update_time drive DeviceDao's filters and sort orders.
 * Integer flags use 0 and 1 rather than booleans.
 */
package com.ot.common.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 设备模型
 */
@DatabaseTable(tableName = "ilet_device")
public class DeviceModel {

    /** id */
    @DatabaseField(columnName = "id", generatedId = true, unique = true)
    private Long id;
    /** 名称 */
    @DatabaseField(columnName = "name")
    private String name;
    /** 首次名称 */
    @DatabaseField(columnName = "first_name")
    private String firstName;
    /** 类型 */
    @DatabaseField(columnName = "type")
    private int type;
    /** mac */
    @DatabaseField(columnName = "mac", unique = true)
    private String mac;
    /** 固件版本 */
    @DatabaseField(columnName = "firmware_version")
    private String firmwareVersion;
    /** 硬件类型 */
    @DatabaseField(columnName = "hardware_type")
    private String hardwareType;
    /** 硬件编号 */
    @DatabaseField(columnName = "hardware_sn")
    private String hardwareSn;
    /** 单位 */
    @DatabaseField(columnName = "unit")
    private String unit;
    /** 电量 */
    @DatabaseField(columnName = "battle")
    private int battle;
    /** 模式 1:连续测量 2:定时 3:手动 */
    @DatabaseField(columnName = "mode")
    private int mode = 1;
    /** 是否锁定 */
    @DatabaseField(columnName = "hold")
    private int hold = 0;
    /** 数据自动保存 */
    @DatabaseField(columnName = "auto_save")
    private int autoSave = 0;
    /**
     * 当前数据
     */
    @DatabaseField(columnName = "data")
    private double data;
    /**
     * 当前温度
     */
    @DatabaseField(columnName = "temperature")
    private double temperature;
    /**
     * 是否在线
     */
    @DatabaseField(columnName = "online")
    private int online = 0;
    /**
     * 在线时间
     */
    @DatabaseField(columnName = "online_time")
    private long onlineTime = 0;
    /** 更新  */
    @DatabaseField(columnName = "update_time")
    private long updateTime;
    /** 添加时间 */
    @DatabaseField(columnName = "add_time")
    private long addTime;

    /** 系数K */
    @DatabaseField(columnName = "k")
    private int k = 0;
    /** 0-不使用温度补偿 1-使用直接测量的温度进行补偿 */
    @DatabaseField(columnName = "temp_mode")
    private int tempMode = 1;

    /**
     * This column is added by the version 4 migration in DatabaseHelper.onUpgrade with default 0,
     * matching the initializer here, so older rows read back as 0.
     */
    @DatabaseField(columnName = "m")
    private int m = 0;

    /**
     * Null until the database assigns the generated id on insert.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * findByName matches this column, which is not unique, unlike mac.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Unique column: inserting a second row with the same mac fails, and findByMac returns at most
     * one device.
     */
    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    public String getHardwareSn() {
        return hardwareSn;
    }

    public void setHardwareSn(String hardwareSn) {
        this.hardwareSn = hardwareSn;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getBattle() {
        return battle;
    }

    public void setBattle(int battle) {
        this.battle = battle;
    }

    /**
     * Starts at 1 on a new object.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * findList only returns devices whose hold is 0; it defaults to 0.
     */
    public int getHold() {
        return hold;
    }

    public void setHold(int hold) {
        this.hold = hold;
    }

    /**
     * This is the other filter of findList and must be 1 there. It defaults to 0, so new devices
     * are left out until it is set.
     */
    public int getAutoSave() {
        return autoSave;
    }

    public void setAutoSave(int autoSave) {
        this.autoSave = autoSave;
    }

    public double getData() {
        return data;
    }

    public void setData(double data) {
        this.data = data;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * findAllList2 sorts on this descending, so devices with 1 are listed ahead of those with 0.
     */
    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    /**
     * Defaults to 1 on a new object.
     */
    public int getTempMode() {
        return tempMode;
    }

    public void setTempMode(int tempMode) {
        this.tempMode = tempMode;
    }

    /**
     * findAllList returns devices newest update_time first.
     */
    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    /**
     * Second sort key in findAllList2, descending, which breaks ties among devices with the same
     * online value.
     */
    public long getOnlineTime() {
        return onlineTime;
    }

    public void setOnlineTime(long onlineTime) {
        this.onlineTime = onlineTime;
    }

    /**
     * Defaults to 0 on a new object.
     */
    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    /**
     * Defaults to 0, the same value as the column default given to rows that existed before
     * version 4.
     */
    public int getM() {
        return m;
    }

    public void setM(int m) {
        this.m = m;
    }
}
