/*
 * Stores analytics records in a local SQLite database and hands them back in capped batches, which
 * are then removed by row id. createHelper must run first, because every other method reaches the
 * database through the static dbHelper it sets; until then each call fails inside its try block
 * and only prints the stack trace. Insert methods add one row per call. The get methods read rows
 * in ascending _id order and put the last _id read into the batch, and the matching delete methods
 * remove rows up to a given _id. Every method is static synchronized, so calls are serialized on
 * the class, and each call opens and closes its own database handle.
 */
package com.d.a.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.sdk.analytics.storage.model.AccumulatedEventRecord;
import com.sdk.analytics.storage.model.EventRecord;
import com.sdk.analytics.storage.model.ExceptionRecord;
import com.sdk.analytics.storage.model.LoginRecord;
import com.sdk.analytics.storage.model.RecordBatch;
import com.sdk.analytics.storage.model.SessionRecord;

import java.util.ArrayList;

public class SessionRecordStore
{
    /**
     * Shared by every method. It stays null until createHelper runs, and calling createHelper
     * again replaces it for all later calls.
     */
    private static DatabaseHelper dbHelper;
    
    /**
     * Builds the helper from the context held in AppConfig, so that context must already be set
     * when this runs.
     */
    public static synchronized void createHelper() {
        final Context context = AppConfig.context;
        SessionRecordStore.dbHelper = new DatabaseHelper(context);
    }
    
    /**
     * Same as calling purgeAllTables with the context held in AppConfig.
     */
    public static synchronized void purgeTables() {
        purgeAllTables(AppConfig.context);
    }
    
    /**
     * Runs trimTable over the six tables in turn on one writable handle. An exception in any table
     * stops the tables after it and is only printed. The handle is closed either way.
     */
    public static synchronized void purgeAllTables(final Context context) {
        SQLiteDatabase writableDatabase = null;
        try {
            // A null dbHelper here throws NullPointerException, which the catch below only prints.
            writableDatabase = SessionRecordStore.dbHelper.helper.getWritableDatabase();
            trimTable("tab_event", writableDatabase);
            trimTable("tab_eventacc", writableDatabase);
            trimTable("tab_error", writableDatabase);
            trimTable("tab_session", writableDatabase);
            trimTable("tab_login", writableDatabase);
            trimTable("tab_installation", writableDatabase);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }
    
    // Empties a table holding more than 10000 rows, otherwise drops rows older than 30 days.
    private static void trimTable(final String str, final SQLiteDatabase database) {
        AnalyticsLog.log("9Analytics", "Verify Table:" + str);
        // The table name is joined into the SQL text because table names cannot be bound as
        // parameters.
        final SQLiteStatement compileStatement = database.compileStatement("SELECT COUNT(*) FROM " + str);
        final long simpleQueryForLong = compileStatement.simpleQueryForLong();
        compileStatement.close();
        // Example: with 12000 rows the whole table is cleared and the age check is skipped; with
        // 5000 rows the code falls through to the age-based delete. Exactly 10000 rows is not over
        // the limit.
        if (simpleQueryForLong > 10000L) {
            AnalyticsLog.log("9Analytics", "Table :" + simpleQueryForLong + ", Clean.");
            // A null where clause makes delete remove every row in the table.
            database.delete(str, null, null);
            return;
        }
        long n;
        // The cutoff is now minus 30 days in milliseconds. For now = 3,000,000,000 the cutoff is
        // 408,000,000, and rows whose millis is below that are deleted. A clock earlier than 30
        // days after the epoch would give a negative cutoff, so the cutoff is clamped to 0.
        if ((n = System.currentTimeMillis() - 2592000000L) < 0L) {
            n = 0L;
        }
        AnalyticsLog.log("9Analytics", "Table delete time out row " + database.delete(str, "millis<?", new String[] { String.valueOf(n) }));
    }
    
    /**
     * Adds one row to tab_error only when AnalyticsConfig.isFlag4Set() is true. Otherwise the
     * record is dropped after a log line.
     */
    public static synchronized void insertException(final ExceptionRecord exceptionRecord) {
        if (!AnalyticsConfig.isFlag4Set()) {
            AnalyticsLog.log("9Analytics", "Switch Exception: Close.");
            return;
        }
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = SessionRecordStore.dbHelper.helper.getWritableDatabase();
            final ContentValues contentValues = new ContentValues();
            contentValues.put("log", exceptionRecord.log);
            contentValues.put("millis", exceptionRecord.millis);
            // A null or empty version name leaves the column out, so the row gets the column
            // default instead of an empty string.
            if (!TextUtils.isEmpty(exceptionRecord.versionName)) {
                contentValues.put("versionname", exceptionRecord.versionName);
            }
            // insert returns the new row id, or -1 on failure. The result is only logged, so
            // callers cannot tell whether the row was stored.
            AnalyticsLog.log("9Analytics", "Insert Exception id:" + writableDatabase.insert("tab_error", null, contentValues));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }
    
    /**
     * Unlike the other inserts, this one has no flag check and reports its outcome. It returns
     * true when insert returns a row id, and false when insert returns -1 or anything throws.
     */
    public static synchronized boolean insertLogin(final LoginRecord loginRecord) {
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = SessionRecordStore.dbHelper.helper.getWritableDatabase();
            final ContentValues contentValues = new ContentValues();
            contentValues.put("millis", loginRecord.millis);
            if (!TextUtils.isEmpty(loginRecord.uid)) {
                contentValues.put("uid", loginRecord.uid);
            }
            contentValues.put("netmode", loginRecord.netMode);
            int n;
            // The boolean is stored as 1 or 0. getLogins turns it back into a boolean by comparing
            // with 1.
            if (loginRecord.recall) {
                n = 1;
            }
            else {
                n = 0;
            }
            contentValues.put("recall", n);
            final long insert = writableDatabase.insert("tab_login", null, contentValues);
            // Returning here still runs the finally block, so the handle is closed before the
            // caller sees true.
            if (insert != -1L) {
                return true;
            }
            AnalyticsLog.log("9Analytics", "Insert login id:" + insert);
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }
    
    /**
     * Adds one row to tab_event only when AnalyticsConfig.isFlag1Set() is true. Otherwise the
     * record is dropped after a log line.
     */
    public static synchronized void insertEvent(final EventRecord eventRecord) {
        if (!AnalyticsConfig.isFlag1Set()) {
            AnalyticsLog.log("9Analytics", "Switch Event: Close.");
            return;
        }
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = SessionRecordStore.dbHelper.helper.getWritableDatabase();
            final ContentValues contentValues = new ContentValues();
            contentValues.put("id", eventRecord.id);
            contentValues.put("module", eventRecord.module);
            // A null or empty uid, label, params or extentdata leaves that column out of the row.
            if (!TextUtils.isEmpty(eventRecord.uid)) {
                contentValues.put("uid", eventRecord.uid);
            }
            contentValues.put("netmode", eventRecord.netMode);
            contentValues.put("millis", eventRecord.millis);
            contentValues.put("session", eventRecord.session);
            if (!TextUtils.isEmpty(eventRecord.label)) {
                contentValues.put("label", eventRecord.label);
            }
            if (!TextUtils.isEmpty(eventRecord.params)) {
                contentValues.put("params", eventRecord.params);
            }
            if (!TextUtils.isEmpty(eventRecord.extentData)) {
                contentValues.put("extentdata", eventRecord.extentData);
            }
            AnalyticsLog.log("9Analytics", "Insert event id:" + writableDatabase.insert("tab_event", null, contentValues));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }
    
    /**
     * Reads at most 1000 sessions, lowest _id first, into a batch whose lastId is the _id of the
     * last row read. If anything throws, the batch comes back with records never assigned. An
     * empty table gives an empty list.
     */
    public static synchronized RecordBatch<SessionRecord> getSessions() {
        SQLiteDatabase readableDatabase = null;
        final RecordBatch<SessionRecord> recordBatch = new RecordBatch<SessionRecord>();
        final ArrayList<SessionRecord> records = new ArrayList<SessionRecord>();
        try {
            readableDatabase = SessionRecordStore.dbHelper.helper.getReadableDatabase();
            // A null column list returns every column in table order, so the numeric indexes below
            // depend on that order. Column 3 is not read.
            final Cursor query = readableDatabase.query("tab_session", null, null, null, null, null, "_id ASC");
            query.moveToFirst();
            int n = 0;
            while (!query.isAfterLast()) {
                // The counter is raised before the check, so the loop reads rows 1 to 1000 and
                // breaks on the 1001st. Any further rows wait for a later call, after
                // deleteSessions has removed this batch.
                ++n;
                if (n > 1000) {
                    break;
                }
                final SessionRecord session = new SessionRecord();
                session.startTime = query.getLong(1);
                session.endTime = query.getLong(2);
                session.payload = query.getString(4);
                // Rows arrive in ascending _id order, so the last value written here is the
                // largest _id in the batch.
                recordBatch.lastId = query.getLong(0);
                records.add(session);
                query.moveToNext();
            }
            query.close();
            recordBatch.records = records;
            AnalyticsLog.log("9Analytics", "Get Session list:" + records.size());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (readableDatabase != null) {
                readableDatabase.close();
            }
        }
        return recordBatch;
    }
    
    /**
     * Deletes every session row whose _id is at most n. Passing a batch's lastId removes the rows
     * that batch returned, plus any rows with a lower _id.
     */
    public static synchronized void deleteSessions(final long n) {
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = SessionRecordStore.dbHelper.helper.getWritableDatabase();
            // n is bound as a string argument. The number of deleted rows is only logged.
            final long l = writableDatabase.delete("tab_session", "_id<=?", new String[] { String.valueOf(n) });
            AnalyticsLog.log("9Analytics", "Delete Session " + l);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }
    
    /**
     * Follows the same pattern as getSessions for tab_event. It reads columns 1 to 9 into the
     * record's fields, with the same 1000-row cap and the same lastId rule.
     */
    public static synchronized RecordBatch<EventRecord> getEvents() {
        SQLiteDatabase readableDatabase = null;
        final RecordBatch<EventRecord> recordBatch = new RecordBatch<EventRecord>();
        final ArrayList<EventRecord> records = new ArrayList<EventRecord>();
        try {
            readableDatabase = SessionRecordStore.dbHelper.helper.getReadableDatabase();
            final Cursor query = readableDatabase.query("tab_event", null, null, null, null, null, "_id ASC");
            query.moveToFirst();
            int n = 0;
            while (!query.isAfterLast()) {
                ++n;
                if (n > 1000) {
                    break;
                }
                final EventRecord event = new EventRecord();
                event.id = query.getInt(1);
                event.module = query.getInt(2);
                event.uid = query.getString(3);
                event.netMode = query.getInt(4);
                event.millis = query.getLong(5);
                event.session = query.getLong(6);
                event.label = query.getString(7);
                event.params = query.getString(8);
                event.extentData = query.getString(9);
                recordBatch.lastId = query.getLong(0);
                records.add(event);
                query.moveToNext();
            }
            query.close();
            recordBatch.records = records;
            AnalyticsLog.log("9Analytics", "Get Event list:" + records.size());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (readableDatabase != null) {
                readableDatabase.close();
            }
        }
        return recordBatch;
    }
    
    /**
     * Reads up to 1000 accumulated-event rows. Column 5 is skipped, and the count comes from
     * column 6.
     */
    public static synchronized RecordBatch<AccumulatedEventRecord> getAccumulatedEvents() {
        SQLiteDatabase readableDatabase = null;
        final RecordBatch<AccumulatedEventRecord> recordBatch = new RecordBatch<AccumulatedEventRecord>();
        final ArrayList<AccumulatedEventRecord> records = new ArrayList<AccumulatedEventRecord>();
        try {
            readableDatabase = SessionRecordStore.dbHelper.helper.getReadableDatabase();
            final Cursor query = readableDatabase.query("tab_eventacc", null, null, null, null, null, "_id ASC");
            query.moveToFirst();
            int n = 0;
            while (!query.isAfterLast()) {
                ++n;
                if (n > 1000) {
                    break;
                }
                final AccumulatedEventRecord event = new AccumulatedEventRecord();
                event.id = query.getInt(1);
                event.module = query.getInt(2);
                event.uid = query.getString(3);
                event.millis = query.getLong(4);
                event.count = query.getInt(6);
                recordBatch.lastId = query.getLong(0);
                records.add(event);
                query.moveToNext();
            }
            query.close();
            recordBatch.records = records;
            AnalyticsLog.log("9Analytics", "Get Accumulated Event list:" + records.size());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (readableDatabase != null) {
                readableDatabase.close();
            }
        }
        return recordBatch;
    }
    
    /**
     * Removes event rows up to and including _id n, the counterpart to the lastId of a getEvents
     * batch.
     */
    public static synchronized void deleteEvents(final long n) {
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = SessionRecordStore.dbHelper.helper.getWritableDatabase();
            final long l = writableDatabase.delete("tab_event", "_id<=?", new String[] { String.valueOf(n) });
            AnalyticsLog.log("9Analytics", "Delete Event " + l);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }
    
    /**
     * Applies the same cutoff rule as deleteEvents to tab_eventacc.
     */
    public static synchronized void deleteAccumulatedEvents(final long n) {
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = SessionRecordStore.dbHelper.helper.getWritableDatabase();
            final long l = writableDatabase.delete("tab_eventacc", "_id<=?", new String[] { String.valueOf(n) });
            AnalyticsLog.log("9Analytics", "Delete Accumulated Event " + l);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }
    
    /**
     * Caps exceptions at 200 rows per batch, lower than the 1000 used for the other tables.
     * Because of the cap, draining a large error table takes more read-and-delete rounds.
     */
    public static synchronized RecordBatch<ExceptionRecord> getExceptions() {
        SQLiteDatabase readableDatabase = null;
        final RecordBatch<ExceptionRecord> recordBatch = new RecordBatch<ExceptionRecord>();
        final ArrayList<ExceptionRecord> records = new ArrayList<ExceptionRecord>();
        try {
            readableDatabase = SessionRecordStore.dbHelper.helper.getReadableDatabase();
            final Cursor query = readableDatabase.query("tab_error", null, null, null, null, null, "_id ASC");
            query.moveToFirst();
            int n = 0;
            while (!query.isAfterLast()) {
                ++n;
                if (n > 200) {
                    break;
                }
                // Reads columns 1 to 3 in table order, matching the three values insertException
                // writes.
                final ExceptionRecord exception = new ExceptionRecord();
                exception.log = query.getString(1);
                exception.millis = query.getLong(2);
                exception.versionName = query.getString(3);
                recordBatch.lastId = query.getLong(0);
                records.add(exception);
                query.moveToNext();
            }
            query.close();
            recordBatch.records = records;
            AnalyticsLog.log("9Analytics", "Get Exception list:" + records.size());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (readableDatabase != null) {
                readableDatabase.close();
            }
        }
        return recordBatch;
    }
    
    /**
     * Removes error rows up to and including _id n. One getExceptions batch covers at most 200 of
     * those rows.
     */
    public static synchronized void deleteExceptions(final long n) {
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = SessionRecordStore.dbHelper.helper.getWritableDatabase();
            final long l = writableDatabase.delete("tab_error", "_id<=?", new String[] { String.valueOf(n) });
            AnalyticsLog.log("9Analytics", "Delete Exception " + l);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }
    
    /**
     * Reads up to 1000 logins. lastId is taken as the largest _id seen, which equals the last row
     * read because rows arrive in ascending _id order.
     */
    public static synchronized RecordBatch<LoginRecord> getLogins() {
        SQLiteDatabase readableDatabase = null;
        final RecordBatch<LoginRecord> recordBatch = new RecordBatch<LoginRecord>();
        final ArrayList<LoginRecord> records = new ArrayList<LoginRecord>();
        try {
            readableDatabase = SessionRecordStore.dbHelper.helper.getReadableDatabase();
            final Cursor query = readableDatabase.query("tab_login", null, null, null, null, null, "_id ASC");
            query.moveToFirst();
            int n = 0;
            while (!query.isAfterLast()) {
                ++n;
                if (n > 1000) {
                    break;
                }
                final LoginRecord login = new LoginRecord();
                login.millis = query.getLong(1);
                login.uid = query.getString(2);
                login.netMode = query.getInt(3);
                // Any stored value other than 1, including 0, reads back as false.
                login.recall = (query.getInt(4) == 1);
                // keep the highest row id seen
                final long long1 = query.getLong(0);
                if (long1 > recordBatch.lastId) {
                    recordBatch.lastId = long1;
                }
                records.add(login);
                query.moveToNext();
            }
            query.close();
            recordBatch.records = records;
            AnalyticsLog.log("9Analytics", "Get Login list:" + records.size());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (readableDatabase != null) {
                readableDatabase.close();
            }
        }
        return recordBatch;
    }
    
    /**
     * Removes login rows up to and including _id n, matching the lastId of a getLogins batch.
     */
    public static synchronized void deleteLogins(final long n) {
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = SessionRecordStore.dbHelper.helper.getWritableDatabase();
            final long l = writableDatabase.delete("tab_login", "_id<=?", new String[] { String.valueOf(n) });
            AnalyticsLog.log("9Analytics", "Delete Login " + l);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }
}
