/*
 * Mutable holder for one device found by the Bluetooth scan; each getter and setter reads or
 * writes its field directly with no checks, so a null MAC or name and any int for type, k or
 * status pass through unchanged, and callers decide what the numbers mean.
 */
package com.ot.common.bean;

/**
 * @ClassName：DeviceBean
 * A device found by the Bluetooth scan.
 */
public class DeviceBean {

    private String mac;

    private String name;

    private int type;

    // 系数K
    private int k;

    // 0 not stored yet, 1 already in the database
    private int status;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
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

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
