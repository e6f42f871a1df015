package com.ot.common.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 日志模型
 * DatabaseHelper creates this table; nothing in the app writes or reads it.
 */
@DatabaseTable(tableName = "ilet_logs")
public class LogsModel {

    /** id */
    @DatabaseField(columnName = "id", generatedId = true, unique = true)
    private Long id;
}
