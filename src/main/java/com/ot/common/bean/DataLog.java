package com.ot.common.bean;

/**
 * @ClassName：DataLog
 * One cached reading of a device: time in milliseconds, main value and temperature in ℃.
 */
public class DataLog {

    private long time;

    private double data;

    private double temperature;

    public DataLog(long time, double data, double temperature) {
        this.time = time;
        this.data = data;
        this.temperature = temperature;
    }

    public long getTime() {
        return time;
    }

    public double getData() {
        return data;
    }

    public double getTemperature() {
        return temperature;
    }
}
