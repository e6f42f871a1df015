/*
 * Reads stored readings from ilet_device_data in two ways. Some methods collapse them to one row
 * per day, optionally per device, to build date lists; others return all readings inside one day
 * in time order. Each method returns null on SQLException.
 */
package com.ot.common.db.dao;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.ot.common.db.model.DeviceDataModel;

import java.sql.SQLException;
import java.util.List;

/**
 * 设备数据Dao
 */
public class DeviceDataDao extends BasicDao<DeviceDataModel> {

    public DeviceDataDao(Context context) {
        super(context);
    }

    public List<DeviceDataModel> findDateList() {
        try {
            // 查询条件
            QueryBuilder queryBuilder = dao.queryBuilder();

            queryBuilder.distinct();//去重
            // SQLite integer division turns the millisecond add_time into a day index, so all
            // readings of one UTC day fall into one group. For example, 90,000,000 / 86,400,000 =
            // 1.
            queryBuilder.groupByRaw("add_time/(1000*60*60*24)");

            queryBuilder.orderByRaw("add_time desc");

            List list = queryBuilder.query();
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<DeviceDataModel> findDateByDeviceList() {
        try {
            // 查询条件
            QueryBuilder queryBuilder = dao.queryBuilder();

            queryBuilder.distinct();//去重
            // Grouping on both day_time and mac yields one row per device per stored day.
            queryBuilder.groupByRaw("day_time");
            queryBuilder.groupBy("mac");

            queryBuilder.orderByRaw("day_time desc");

            List list = queryBuilder.query();
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<DeviceDataModel> findListByDate(long addTime) {
        try {
            // 查询条件
            QueryBuilder queryBuilder = dao.queryBuilder();
            // Keeps a half-open range of exactly one day: for addTime 0 it keeps add_time 0
            // through 86,399,999. The caller supplies the start of the day.
            queryBuilder.where().ge("add_time", addTime).and().lt("add_time", addTime + 24 * 60 * 60 * 1000);

            queryBuilder.orderByRaw("add_time asc");

            List list = queryBuilder.query();
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<DeviceDataModel> findListByDateAndeDevice(long addTime, String mac) {
        try {
            // 查询条件
            QueryBuilder queryBuilder = dao.queryBuilder();
            // Matches day_time by equality, so addTime must be the exact value stored in
            // DeviceDataModel.dayTime, not any instant within that day.
            queryBuilder.where().eq("day_time", addTime).and().eq("mac", mac);

            queryBuilder.orderByRaw("add_time asc");

            List list = queryBuilder.query();
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
