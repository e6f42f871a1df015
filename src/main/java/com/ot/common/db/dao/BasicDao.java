/*
 * Generic base for the app's table accessors. The constructor finds the entity class from the
 * subclass's type argument and fetches its ORMLite Dao from the shared DatabaseHelper. The write
 * methods wrap that Dao, print any SQLException and return nothing.
 */
package com.ot.common.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.ot.common.db.DatabaseHelper;

import java.lang.reflect.ParameterizedType;
import java.sql.SQLException;

/**
 * Base DAO: the ORMLite Dao for the entity class named by the subclass (DeviceDao extends
 * BasicDao<DeviceModel>). Write errors are printed, not thrown; no caller catches them.
 */
public abstract class BasicDao<T> {

    protected Dao<T, Long> dao;

    @SuppressWarnings("unchecked")
    public BasicDao(Context context) {
        // Works only when the concrete class extends BasicDao directly with a concrete type
        // argument; otherwise this cast throws ClassCastException.
        Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            dao = DatabaseHelper.getInstance(context).getDao(clazz);
        } catch (SQLException e) {
            // On failure dao stays null, so later calls on this object reach a null dao.
            e.printStackTrace();
        }
    }

    public void create(T t) {
        try {
            dao.create(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(T t) {
        try {
            dao.update(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void delete(Long id) {
        try {
            dao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteAll() {
        try {
            // A delete builder with no where clause removes every row of the table.
            dao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
