package com.ot.common.bean;

/**
 * @ClassName：DeviceCalBean
 * One finished calibration point. Only phIndex is read back (to refuse a buffer used twice).
 */
public class DeviceCalBean {

    // 校准点
    private int index;

    private float vo;

    private float temp;

    private float ph;

    // 缓冲液序号
    private int phIndex;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setVo(float vo) {
        this.vo = vo;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public void setPh(float ph) {
        this.ph = ph;
    }

    public int getPhIndex() {
        return phIndex;
    }

    public void setPhIndex(int phIndex) {
        this.phIndex = phIndex;
    }
}
