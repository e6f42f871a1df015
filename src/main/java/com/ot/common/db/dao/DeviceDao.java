/*
 * Queries over the ilet_device table for DeviceModel rows, built with ORMLite QueryBuilder on the
 * inherited dao. Every finder returns null on SQLException, so callers must tell null apart from
 * an empty list or a missing row.
 */
package com.ot.common.db.dao;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.ot.common.db.model.DeviceModel;

import java.sql.SQLException;
import java.util.List;

/**
 * 设备DAO
 */
public class DeviceDao extends BasicDao<DeviceModel> {

    public DeviceDao(Context context) {
        super(context);
    }

    /**
     * mac is a unique column, so at most one row matches; this returns null when none does.
     */
    public DeviceModel findByMac(String mac) {
        try {
            // 查询条件
            QueryBuilder queryBuilder = dao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq("mac", mac);
            DeviceModel deviceModel = (DeviceModel) queryBuilder.queryForFirst();
            return deviceModel;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * name is not unique, so when several devices share it only the first row the database returns
     * is given back.
     */
    public DeviceModel findByName(String name) {
        try {
            // 查询条件
            QueryBuilder queryBuilder = dao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq("name", name);
            DeviceModel deviceModel = (DeviceModel) queryBuilder.queryForFirst();
            return deviceModel;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds WHERE hold = 0 AND auto_save = 1, which selects devices that are not locked and have
     * automatic saving switched on.
     */
    public List<DeviceModel> findList() {
        try {
            // 查询条件
            QueryBuilder queryBuilder = dao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq("hold", 0);
            where.and();
            where.eq("auto_save", 1);

            List list = queryBuilder.query();
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Has no filter, so every device row is returned, newest update_time first.
     */
    public List<DeviceModel> findAllList() {
        try {
            // 查询条件
            QueryBuilder queryBuilder = dao.queryBuilder();

            queryBuilder.orderBy("update_time", false);

            List list = queryBuilder.query();
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * online sorts first, so rows with online 1 come before rows with 0. Within each group the
     * most recent online_time comes first.
     */
    public List<DeviceModel> findAllList2() {
        try {
            // 查询条件
            QueryBuilder queryBuilder = dao.queryBuilder();

            queryBuilder.orderBy("online", false); // 降序
            queryBuilder.orderBy("online_time", false); // 降序

            List list = queryBuilder.query();
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

}
