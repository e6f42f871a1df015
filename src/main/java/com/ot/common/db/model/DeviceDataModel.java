/*
 * ORMLite entity for one saved reading in ilet_device_data. It identifies the device by name,
 * type, mac and connection way, and holds the value with its temperature plus two time keys. In
 * DeviceDataDao, addTime drives range queries, while dayTime drives per-day grouping and exact-day
 * lookups.
 */
package com.ot.common.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 设备数据模型
 */
@DatabaseTable(tableName = "ilet_device_data")
public class DeviceDataModel {

    /** id */
    @DatabaseField(columnName = "id", generatedId = true, unique = true)
    private Long id;
    /** 名称 */
    @DatabaseField(columnName = "name")
    private String name;
    /** 类型 */
    @DatabaseField(columnName = "type")
    private int type;
    /** mac */
    @DatabaseField(columnName = "mac")
    private String mac;
    /** 连接类型 */
    @DatabaseField(columnName = "way")
    private int way;
    /**
     * 数据
     */
    @DatabaseField(columnName = "data")
    private double data;
    /**
     * 小数位
     */
    @DatabaseField(columnName = "decimal_count")
    private int decimalCount = 2;
    /**
     * 温度
     */
    @DatabaseField(columnName = "temperature")
    private double temperature;
    /**
     * 添加时间（毫秒）
     */
    @DatabaseField(columnName = "add_time")
    private long addTime;
    /**
     * 日期
     */
    @DatabaseField(columnName = "day_time")
    private long dayTime;

    /**
     * id is generated by the database on insert, so it stays null on a new object until the row is
     * created.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getWay() {
        return way;
    }

    public void setWay(int way) {
        this.way = way;
    }

    public double getData() {
        return data;
    }

    public void setData(double data) {
        this.data = data;
    }

    /**
     * Defaults to 2 when a new object is built without setting it.
     */
    public int getDecimalCount() {
        return decimalCount;
    }

    public void setDecimalCount(int decimalCount) {
        this.decimalCount = decimalCount;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * Epoch milliseconds. DeviceDataDao compares it with ge and lt, and divides it by 86,400,000
     * to form day groups.
     */
    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    /**
     * DeviceDataDao looks this up by exact equality together with mac, so every reading of one day
     * must carry the same dayTime value.
     */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }
}
