/*
 * Process-wide SQLite helper built on ORMLite. getInstance hands out one shared instance, and
 * getDao returns a cached Dao per entity class. The open-helper callbacks create the three tables
 * on first use, or migrate the schema when the stored version is below DATABASE_VERSION.
 */
package com.ot.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.ArrayMap;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.db.model.LogsModel;

import java.sql.SQLException;

/**
 * 数据库
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "ilet_data.db";

    /**
     * Raising this number makes SQLite call onUpgrade with the old and new versions on the next
     * open, so each bump needs a matching step there.
     */
    private static final int DATABASE_VERSION = 4;

    private ArrayMap<String, Dao> daos = new ArrayMap<>();

    private static DatabaseHelper instance;

    /**
     * 单例获取该Helper
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null)
                    instance = new DatabaseHelper(context);
            }
        }

        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Caches by simple class name, so the first call for an entity class asks ORMLite for the Dao
     * and later calls reuse it. It is synchronized so two threads cannot both create and store
     * one.
     */
    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        Dao dao = null;
        String className = clazz.getSimpleName();

        if (daos.containsKey(className)) {
            dao = daos.get(className);
        }
        if (dao == null) {
            dao = super.getDao(clazz);
            daos.put(className, dao);
        }
        return dao;
    }

    /**
     * 创建数据库
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        System.out.println("db onCreate");
        try {
            /** 创建table **/
            TableUtils.createTable(connectionSource, DeviceModel.class);
            TableUtils.createTable(connectionSource, DeviceDataModel.class);
            TableUtils.createTable(connectionSource, LogsModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新数据库
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        System.out.println("db onUpgrade newVersion=" + newVersion);
        System.out.println("db onUpgrade oldVersion=" + oldVersion);

        // Version 4 added column m to ilet_device, so a database at version 3 or lower gets it
        // here with default 0, matching DeviceModel's field initializer. The ALTER runs inside a
        // transaction and is committed only when setTransactionSuccessful is reached.
        // endTransaction in the finally block closes the transaction even if execSQL throws.
        if (oldVersion < 4) {
            database.beginTransaction();
            try{
                database.execSQL("ALTER TABLE ilet_device ADD COLUMN m INTEGER DEFAULT 0");

                database.setTransactionSuccessful();

            }
            finally {
                database.endTransaction();
            }
        }
    }

    /**
     * 释放资源
     */
    @Override
    public void close() {
        super.close();
        for (String key : daos.keySet()) {
            Dao dao = daos.get(key);
        }
    }
}
