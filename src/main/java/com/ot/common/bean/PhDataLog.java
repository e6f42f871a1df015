/*
 * One pH reading with its temperature and vo value, timestamped in milliseconds when built with
 * values.
 */
package com.ot.common.bean;

/**
 * @ClassName：PhDataLog
 */
public class PhDataLog {

    public PhDataLog() {
    }

    // 构造函数
    public PhDataLog(float data, float temp, float vo) {
        // The timestamp comes from the phone's clock at construction, not from the device.
        this.time = System.currentTimeMillis();
        this.data = data;
        this.temp = temp;
        this.vo = vo;
    }

    private long time;

    private float data;

    /**
     * Stays -1 unless setPh2 is called; neither constructor sets it.
     */
    private float ph2 = -1;

    private float temp;

    private float vo;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getData() {
        return data;
    }

    public void setData(float data) {
        this.data = data;
    }

    public float getPh2() {
        return ph2;
    }

    public void setPh2(float ph2) {
        this.ph2 = ph2;
    }

    public float getTemp() {
        return temp;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public float getVo() {
        return vo;
    }

    public void setVo(float vo) {
        this.vo = vo;
    }
}
