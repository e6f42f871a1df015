/*
 * Carries device settings to write: temperature mode, screen-off time and manual temperature. The
 * setters do no checks; tempMode, for example, accepts any int, not only 0 or 1.
 */
package com.ot.common.bean;

/**
 * @ClassName：WriteSettingBean
 */
public class WriteSettingBean {

    // 温度设置模式，0是自动、1是手动
    private int tempMode;
    // 关屏时长
    private int shutdownTime;
    // 手动温度
    private float manualTemp;

    public int getTempMode() {
        return tempMode;
    }

    public void setTempMode(int tempMode) {
        this.tempMode = tempMode;
    }

    public int getShutdownTime() {
        return shutdownTime;
    }

    public void setShutdownTime(int shutdownTime) {
        this.shutdownTime = shutdownTime;
    }

    public float getManualTemp() {
        return manualTemp;
    }

    public void setManualTemp(float manualTemp) {
        this.manualTemp = manualTemp;
    }
}
