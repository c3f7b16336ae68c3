package com.vellano.stat.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 广告与页面展示统计库：events（展示事件）、events_cpc（点击计费事件）、events_app_recommend（应用推荐事件）。
 */
public class EventDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "ad_stat.db";
	private static final int DB_VERSION = 1;

	private static EventDatabase instance;

	public static synchronized EventDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new EventDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private EventDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists events(_id integer primary key autoincrement, pageId integer default 0, posId integer default 0, resId integer default 0, resType integer default 0, sessionId integer default 0, sourceId integer default 0, type integer default 0, netMode integer default 0, startShowTime integer default 0, endShowTime integer default 0)");
		db.execSQL("create table if not exists events_cpc(_id integer primary key autoincrement, posId integer default 0, resId integer default 0, sourceId integer default 0, netMode integer default 0, resType integer default 0)");
		db.execSQL("create table if not exists events_app_recommend(_id integer primary key autoincrement, sp integer default 0, type integer default 0, sourceId integer default 0, pkgName text, optTime text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public Cursor rawQuery(String sql) {
		return getWritableDatabase().rawQuery(sql, null);
	}

	public void execSql(String sql) {
		getWritableDatabase().execSQL(sql);
	}
}
