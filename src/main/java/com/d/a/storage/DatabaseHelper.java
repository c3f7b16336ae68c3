package com.d.a.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 统计数据库（91analytics.db）。列的顺序即 SessionRecordStore 按位置读取的顺序；每张表都有 millis 列供过期清理。
 */
public class DatabaseHelper {

    private static final int VERSION = 1;

    final DatabaseOpener helper;

    public DatabaseHelper(Context context) {
        File file = context.getDatabasePath("91analytics.db");
        file.getParentFile().mkdirs();
        helper = new DatabaseOpener(file.getPath(), VERSION) {
            @Override
            public void onCreateSchema(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS tab_event (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, module INTEGER, uid TEXT, netmode INTEGER, millis INTEGER, session INTEGER, label TEXT, params TEXT, extentdata TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS tab_eventacc (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, module INTEGER, uid TEXT, millis INTEGER, label TEXT, count INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS tab_error (_id INTEGER PRIMARY KEY AUTOINCREMENT, log TEXT, millis INTEGER, versionname TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS tab_session (_id INTEGER PRIMARY KEY AUTOINCREMENT, millis INTEGER, endmillis INTEGER, uid TEXT, payload TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS tab_login (_id INTEGER PRIMARY KEY AUTOINCREMENT, millis INTEGER, uid TEXT, netmode INTEGER, recall INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS tab_installation (_id INTEGER PRIMARY KEY AUTOINCREMENT, millis INTEGER)");
            }

            @Override
            public void onUpgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreateSchema(db);
            }
        };
    }
}
