/*
 * A process-wide SQLite store for the HTTP layer, reached through getInstance, which creates one
 * instance on first use. saveIdfLog upserts a key/value pair into idf_log and opens and closes the
 * database on every call. The nested helper creates the httpsdk.db schema, with tables idf_log and
 * terminal_log, at version 1.
 */
package com.dalneno.http.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabase {
    private LogDatabaseHelper helper;
    private Context context;

    private static LogDatabase instance;

    /**
     * Double-checked locking creates one instance. Later calls ignore their context argument.
     */
    public static LogDatabase getInstance(Context context) {
        if (null == instance) {
            synchronized (LogDatabase.class) {
                if (null == instance) {
                    // The application context is kept, so the singleton holds no Activity.
                    instance = new LogDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private LogDatabase(Context context) {
        this.context = context;
        helper = new LogDatabaseHelper(context);
    }

    public boolean saveIdfLog(String key, String value) {
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            // The database is opened for each call and closed in finally, so no connection
            // outlives a save.
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("action_key", key);
            values.put("idf_value", value);
            // REPLACE makes saving an existing action_key overwrite its idf_value. Insert returns
            // -1 on failure, so only a positive row id counts as success.
            long index = db.insertWithOnConflict("idf_log", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (index > 0) {
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    private static class LogDatabaseHelper extends SQLiteOpenHelper {
        private LogDatabaseHelper(Context context) {
            // The database file is httpsdk.db at schema version 1. onCreate runs only when the
            // file does not exist yet.
            super(context, "httpsdk.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuffer sb = new StringBuffer();
            // The primary key spans seven columns; terminal_id is not among them.
            sb.append("create table ").append("terminal_log").append("(")
                    .append("model_name").append(" TEXT,")
                    .append("rom_version").append(" TEXT,")
                    .append("channel").append(" TEXT,")
                    .append("version_name").append(" TEXT,")
                    .append("cuid").append(" TEXT,")
                    .append("country_code").append(" TEXT,")
                    .append("lan").append(" TEXT,")
                    .append("terminal_id").append(" TEXT,")
                    .append("primary key(").append("model_name").append(",")
                    .append("rom_version").append(",")
                    .append("channel").append(",")
                    .append("version_name").append(",")
                    .append("cuid").append(",")
                    .append("country_code").append(",")
                    .append("lan").append(")")
                    .append(")");
            db.execSQL(sb.toString());
            sb.delete(0, sb.length());

            // action_key is the only primary key, which is what lets saveIdfLog replace rows.
            sb.append("create table ").append("idf_log").append("(")
                    .append("action_key").append(" text NOT NULL,")
                    .append("idf_value").append(" text NOT NULL,")
                    .append("primary key(").append("action_key").append(")")
                    .append(")");
            db.execSQL(sb.toString());
            sb.delete(0, sb.length());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
