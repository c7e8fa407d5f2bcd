package com.dorvobex.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Each DAO owns its helper. database is set by open and must not be used after close.
 */
public class BaseDAO {

    protected SQLiteDatabase database;
    private MySQLiteHelper dbHelper;

    public BaseDAO(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
}
