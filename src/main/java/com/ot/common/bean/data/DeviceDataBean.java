/*
 * Keeps the live state of one measuring device and decides when its readings have settled.
 * Readings enter through addCache, which keeps up to 50 in cacheList with the newest first, then
 * runs a stability check: isDifference2 when the caller passes mode 2, isDifference otherwise. The
 * check sets ready and, in point mode, sigleDataTag, which a later addCache or addShowCache call
 * consumes to push one entry into cacheShowList; in continuous mode display entries are added at
 * most every 5 seconds. reset and chanageMode move checkTime forward so older readings stop
 * counting.
 */
package com.ot.common.bean.data;

import com.ot.common.bean.DataLog;
import com.ot.common.utils.BaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @ClassName：DeviceDataBean
 */
public class DeviceDataBean {

    // 仪器macId
    private String mac;
    // 仪器类型
    private int type;
    // 仪器电量
    private int battle;
    // 小数位数
    private int decimalCount = 2;
    // 仪器数值
    private double data;

    /**
     * Set to 1 by chanageMode and to 0 by reset; in point mode isDifference2 skips its check while
     * it is 0.
     */
    private int start = 0;
    // 仪器温度
    private double temperature;
    // 数据更新时间
    private long updateTime;
    // 检测时间
    private long checkTime;
    // 仪器模式
    private int mode = 1;
    // 仪器数据保持状态
    private int hold = 0;
    // 保值标志
    private byte saveTag = 0;
    // 探头信号断开 0正常连接 1断开
    private byte signalTag = 0;
    // 单点数据采集模式平稳标志 0不平稳 1平稳
    private byte ready = 0;
    // 电极状态 0未接入 1接入
    private byte status = 0;
    // 温度状态
    private byte tempStatus = 1;
    // 数据类型 0正常 1错误(仅展示不存储)
    private byte dataType = 0;
    // 数据缓存列表
    private List<DataLog> cacheList = Collections.synchronizedList(new ArrayList<>());
    // 展示数据缓存列表
    private List<DataLog> cacheShowList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Time of the last continuous-mode display entry; starting at 0 lets the first reading through
     * at once.
     */
    private long lastCacheTime = 0;

    /**
     * Raised when point mode first sees ready become 1, and cleared once one display entry has
     * been added for it.
     */
    private byte sigleDataTag = 0;

    public DeviceDataBean(String mac, int type, int mode, int hold) {
        this.mac = mac;
        this.type = type;
        this.mode = mode;
        this.hold = hold;
    }

    /**
     * 数据平稳判断
     */
    public boolean isDifference() {
        // 未处于保值状态则开始判断平稳
        if( hold == 0 ){
            // cacheList is newest first, so the loop walks back in time and stops at the first
            // entry not newer than checkTime or at the 15th entry. Min, max and sum come from the
            // newest 5 only.
            long curTime = 0;
            double max = 0, min = 0, sum = 0;
            int index = 0;
            for( DataLog dataLog : this.cacheList ){
                // index rises before the time check, so the entry that ends the loop at checkTime
                // still adds one to it.
                index++;
                double value = dataLog.getData();
                curTime = dataLog.getTime();
                if(  curTime <= this.checkTime ){
                    break;
                }
                // The first reading sets both max and min, so negative and zero readings count.
                if( index <= 5 && (max < value || index == 1 )){
                    max = value;
                }
                if( index <= 5 && (min > value || index == 1 )){
                    min = value;
                }
                if( index <= 5 ){
                    sum += value;
                }
                if( index >= 15 ){
                    break;
                }
            }
            // The sum is always divided by 5; readiness needs index of at least 15, and by then
            // five values have been summed.
            double avg = sum / 5;
            byte newReady = 0;
            // Tolerance by type: 0.002 or 0.02 for type 1 by decimalCount, 2 for type 2, 0.1 for
            // type 4, and 1% of the average for types 3, 5 and 6; any other type never becomes
            // ready. Example, type 3: newest values 100, 100.4, 100.8, 100.2, 100.6 give sum 502,
            // average 100.4 and tolerance 1.004; the range 0.8 fits, so with 15 counted entries
            // newReady is 1.
            if( this.type == 1 ){
                if( index >= 15  ){
                    // && binds tighter than ||, so this reads as three decimals with range at most
                    // 0.002, or other decimals with range at most 0.02.
                    if( decimalCount == 3 && (max - min) <= 0.002 || decimalCount != 3 && (max - min) <= 0.02 ){
                        newReady = 1;
                    }else {
                        newReady = 0;
                    }
                }else{
                    newReady = 0;
                }
            }else if( this.type == 2 ){
                if( index >= 15 && (max - min) <= 2 ){
                    newReady = 1;
                }else{
                    newReady = 0;
                }
            }else if( this.type == 3 ){
                if( index >= 15 && (max - min) <= (avg / 100) ){
                    newReady = 1;
                }else{
                    newReady = 0;
                }
            }else if( this.type == 4 ){
                if( index >= 15 && (max - min) <= 0.1 ){
                    newReady = 1;
                }else{
                    newReady = 0;
                }
            }else if( this.type == 5 || this.type == 6 ){
                if( index >= 15 && (max - min) <= (avg / 100) ){
                    newReady = 1;
                }else{
                    newReady = 0;
                }
            }
            // Point mode latches: ready only moves away from 0, so once 1 it stays 1 until reset
            // or chanageMode clears it, and sigleDataTag is raised once per settle.
            if( BaseUtils.dataCollecMode == 1 ){
                // 若是点测模式，进入后马上展示数据一次
                if( ready == 0 ){
                    ready = newReady;
                    if( ready == 1 ){
                        sigleDataTag = 1;
                    }
                }
            }else{
                // 若是连续模式，由平稳变为不平稳则清空cacheList
                if( ready == 1 && newReady == 0 ){
                    // Emptying the cache after stability is lost means the next settle needs a
                    // full set of fresh readings again.
                    this.cacheList.clear();
                }
                ready = newReady;
            }
            // Returns this call's result, which in point mode can be false while ready stays
            // latched at 1.
            return newReady == 1;
        }
        return false;
    }

    /**
     * 数据平稳判断
     */
    public boolean isDifference2() {
        // 点测模式 停止采集后或已平稳时不判断
        if( BaseUtils.dataCollecMode == 1 && (this.start == 0 || this.ready == 1) ){
            return false;
        }
        // 连续模式 保持不判断平稳
        if( BaseUtils.dataCollecMode == 2 && this.hold == 1 ){
            return false;
        }
        // 未处于保值状态则开始判断平稳
        if( hold == 0 ){
            // Same walk as isDifference with a wider window: min, max and sum over the newest 10,
            // and index counts only entries newer than checkTime, up to 20.
            long curTime = 0;
            double max = 0, min = 0, sum = 0;
            int index = 0;
            for( DataLog dataLog : this.cacheList ){
                double value = dataLog.getData();
                curTime = dataLog.getTime();
                if(  curTime <= this.checkTime ){
                    break;
                }
                if( index < 10 && (max < value || index == 0 )){
                    max = value;
                }
                if( index < 10 && (min > value || index == 0 )){
                    min = value;
                }
                if( index < 10 ){
                    sum += value;
                }
                if( ++index >= 20 ){
                    break;
                }
            }
            // Example, type 2: ten newest values spread from 50 to 51.5 give a range of 1.5,
            // within 2, so with 20 fresh entries newReady is 1.
            double avg = sum / 10;
            byte newReady = 0;
            if( this.type == 1 ){
                if( index >= 20 && ((decimalCount == 3 && (max - min) <= 0.002) || (decimalCount != 3 && (max - min) <= 0.02)) ){
                    newReady = 1;
                }else{
                    newReady = 0;
                }
            }else if( this.type == 2 ){
                if( index >= 20 && (max - min) <= 2 ){
                    newReady = 1;
                }else{
                    newReady = 0;
                }
            }else if( this.type == 3 ){
                if( index >= 20 && (max - min) <= (avg / 100) ){
                    newReady = 1;
                }else{
                    newReady = 0;
                }
            }else if( this.type == 4 ){
                if( index >= 20 && (max - min) <= 0.1 ){
                    newReady = 1;
                }else{
                    newReady = 0;
                }
            }else if( this.type == 5 || this.type == 6 ){
                // Types 5 and 6 use a fixed range of 2 here, not the 1% of the average that
                // isDifference applies.
                if( index >= 20 && (max - min) <= 2 ){
                    newReady = 1;
                }else{
                    newReady = 0;
                }
            }
            if( BaseUtils.dataCollecMode == 1 ){
                // 若是点测模式，进入后马上展示数据一次
                if( ready == 0 ){
                    ready = newReady;
                    if( ready == 1 ){
                        sigleDataTag = 1;
                    }
                }
            }else{
                // 若是连续模式，由平稳变为不平稳则清空cacheList
                if( ready == 1 && newReady == 0 ){
                    this.cacheList.clear();
                }
                ready = newReady;
            }
            return newReady == 1;
        }
        return false;
    }

    /**
     * The dataCollectMode argument picks the path: 2 stores the reading and runs only
     * isDifference2, with no display entry; any other value adds a display entry according to the
     * shared BaseUtils.dataCollecMode and then runs isDifference.
     */
    public void addCache(long time, double data, double temperature, int dataCollectMode) {
        if( dataCollectMode == 2 ){
            // 添加进入缓冲区
            this.status = 1;
            // The newest reading goes to index 0; once the list passes 50 entries, the oldest one
            // at the end is dropped.
            this.cacheList.add(0, new DataLog(time, data, temperature));
            if (this.cacheList.size() > 50) {
                this.cacheList.remove(this.cacheList.size() - 1);
            }
            isDifference2();
            return;
        }
        // 添加进入缓冲区
        this.status = 1;
        this.cacheList.add(0, new DataLog(time, data, temperature));
        if (this.cacheList.size() > 50) {
            this.cacheList.remove(this.cacheList.size() - 1);
        }
        // 点测模式
        if( BaseUtils.dataCollecMode == 1 ){
            // sigleDataTag was set by isDifference on an earlier call, because the check runs
            // after this step, so the display entry lands one reading after the settle.
            if( sigleDataTag == 1 ){
                // 点测模式下单独加入显示数据缓存
                sigleDataTag = 0;
                // The display entry takes the data field set through setData, not the data
                // argument of this call.
                this.cacheShowList.add(0, new DataLog(time, this.data, temperature));
                // 缓冲列表溢出后移除最后一条数据
                if (this.cacheShowList.size() > 50) {
                    this.cacheShowList.remove(this.cacheShowList.size() - 1);
                }
            }
        }else{
            // 每隔5秒添加展示列表
            if( System.currentTimeMillis() - this.lastCacheTime >= 5000 ){
                this.lastCacheTime = System.currentTimeMillis();
                this.cacheShowList.add(0, new DataLog(time, this.data, temperature));
                // 缓冲列表溢出后移除最后一条数据
                if (this.cacheShowList.size() > 50) {
                    this.cacheShowList.remove(this.cacheShowList.size() - 1);
                }
            }
        }
        // 平稳状态判断
        isDifference();
    }

    public void addShowCache(long time) {
        // Readings marked as error data (dataType 1) are never added to the display list.
        if( this.dataType == 1 ){
            return;
        }
        if( BaseUtils.dataCollecMode == 1 ){
            if( sigleDataTag == 1 ){
                // 点测模式下单独加入显示数据缓存
                sigleDataTag = 0;
                this.cacheShowList.add(0, new DataLog(time, this.data, temperature));
                // 缓冲列表溢出后只保留前10条数据
                if (this.cacheShowList.size() > 300) {
                    List<DataLog> list = this.cacheShowList.subList(0,10);
                    // The sublist is a view of cacheShowList, so it is copied first; clearing
                    // without the copy would empty the view as well.
                    List<DataLog> newList = new ArrayList<>(list);
                    this.cacheShowList.clear();
                    this.cacheShowList.addAll(newList);
                }
            }
        }else{
            // 每隔5秒添加展示列表
            if( System.currentTimeMillis() - this.lastCacheTime >= 5000 ){
                this.lastCacheTime = System.currentTimeMillis();
                // 添加进入缓冲区
                this.cacheShowList.add(0, new DataLog(time, this.data, this.temperature));
                // 缓冲列表溢出后只保留前10条数据
                if (this.cacheShowList.size() > 300) {
                    List<DataLog> list = this.cacheShowList.subList(0,10);
                    List<DataLog> newList = new ArrayList<>(list);
                    this.cacheShowList.clear();
                    this.cacheShowList.addAll(newList);
                }
            }
        }
    }

    /**
     * Empties both lists but leaves ready, hold and checkTime as they are.
     */
    public void clearCache() {
        this.cacheList.clear();
        this.cacheShowList.clear();
    }

    public void reset() {
        // Moving checkTime to now makes both checks ignore every cached reading taken before this
        // call.
        this.checkTime = System.currentTimeMillis();
        ready = 0;
        status = 0;
        saveTag = 0;
        hold = 0;
        // start 0 also keeps isDifference2 from checking in point mode until chanageMode runs.
        start = 0;
    }

    public void chanageMode(){
        // Restarts the stability check like reset, but sets start to 1 and leaves status, saveTag
        // and hold unchanged.
        this.checkTime = System.currentTimeMillis();
        ready = 0;
        start = 1;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBattle() {
        return battle;
    }

    public void setBattle(int battle) {
        this.battle = battle;
    }

    public int getDecimalCount() {
        return decimalCount;
    }

    public void setDecimalCount(int decimalCount) {
        this.decimalCount = decimalCount;
    }

    public double getData() {
        return data;
    }

    public void setData(double data) {
        this.data = data;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getHold() {
        return hold;
    }

    public void setHold(int hold) {
        this.hold = hold;
    }

    public byte getSaveTag() {
        return saveTag;
    }

    public void setSaveTag(byte saveTag) {
        this.saveTag = saveTag;
    }

    public byte getSignalTag() {
        return signalTag;
    }

    public void setSignalTag(byte signalTag) {
        this.signalTag = signalTag;
    }

    /**
     * Latched in point mode and updated on every check in continuous mode; see isDifference.
     */
    public byte getReady() {
        return ready;
    }

    public void setReady(byte ready) {
        this.ready = ready;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public byte getTempStatus() {
        return tempStatus;
    }

    public void setTempStatus(byte tempStatus) {
        this.tempStatus = tempStatus;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public List<DataLog> getCacheList() {
        return cacheList;
    }

    public void setCacheList(List<DataLog> cacheList) {
        this.cacheList = cacheList;
    }

    public List<DataLog> getCacheShowList() {
        return cacheShowList;
    }

    public void setCacheShowList(List<DataLog> cacheShowList) {
        this.cacheShowList = cacheShowList;
    }
}
