/*
 * Carries the values for a calibration write: an operation code, pH and vo value arrays, and an
 * index.
 */
package com.ot.common.bean;

/**
 * @ClassName：WriteCalBean
 */
public class WriteCalBean {

    // 操作类型，0读取校准，1开始校准，2校准完成(900以下为单点、900以上为多点)，3清除校准
    private int calOperate;
    /**
     * The setters store the arrays as given, so later changes by the caller show through the
     * getters.
     */
    private int[] phDatas;
    private int[] voDatas;
    private int  index;

    public int getCalOperate() {
        return calOperate;
    }

    public void setCalOperate(int calOperate) {
        this.calOperate = calOperate;
    }

    public int[] getPhDatas() {
        return phDatas;
    }

    public void setPhDatas(int[] phDatas) {
        this.phDatas = phDatas;
    }

    public int[] getVoDatas() {
        return voDatas;
    }

    public void setVoDatas(int[] voDatas) {
        this.voDatas = voDatas;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
