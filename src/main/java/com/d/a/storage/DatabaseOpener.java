/*
 * Opens a SQLite database in one of two ways: by delegating to a supplied SQLiteOpenHelper, or,
 * when built from a path and version, by opening the file itself. In the second mode it runs the
 * subclass's onCreateSchema or onUpgradeSchema to reach the target version. One cached
 * SQLiteDatabase is shared, and both getters are synchronized on the instance. The readable getter
 * first tries the writable path, then falls back to a read-only open.
 */
package com.d.a.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class DatabaseOpener {

    //--------------------------------------------------------------------------
    // Constant
    //--------------------------------------------------------------------------

    private static final String TAG = "j";

    //--------------------------------------------------------------------------
    // Field
    //--------------------------------------------------------------------------

    private String databasePath;

    private int version;

    private SQLiteDatabase database;

    private SQLiteOpenHelper openHelper;

    //--------------------------------------------------------------------------
    // Public Constructor
    //--------------------------------------------------------------------------

    public DatabaseOpener(SQLiteOpenHelper openHelper) {
        this.database = null;

        // In this mode databasePath stays null and version stays 0; both getters return before
        // they use either one.
        this.openHelper = openHelper;
    }

    public DatabaseOpener(String path, int version) {
        this.database = null;

        // A fresh database has user version 0, which the writable getter treats as the signal to
        // create, so the target must be at least 1.
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }

        this.databasePath = path;
        this.version = version;
    }

    //--------------------------------------------------------------------------
    // Class Method
    //--------------------------------------------------------------------------

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (openHelper != null) {
            return openHelper.getWritableDatabase();
        }

        // A cached read-only handle is not reused here; it is replaced by a writable one below.
        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            return database;
        }

        SQLiteDatabase db = null;

        try {
            db = SQLiteDatabase.openOrCreateDatabase(this.databasePath, null);
            int version = db.getVersion();

            // Any mismatch, including a stored version above the target, goes to onUpgradeSchema
            // with oldVersion greater than newVersion. The version is set inside the same
            // transaction, so if a schema callback throws, endTransaction rolls back and the
            // version stays unchanged.
            if (version != this.version) {
                db.beginTransaction();

                try {
                    if (version == 0) {
                        onCreateSchema(db);
                    } else {
                        onUpgradeSchema(db, version, this.version);
                    }

                    db.setVersion(this.version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Throwable e) {
            // On failure the new handle is closed and the error rethrown, leaving the cached
            // handle untouched.
            if (db != null) {
                db.close();
            }
            throw e;
        }

        // The previous handle, such as an earlier read-only one, is closed only after the new one
        // is ready; errors from that close are ignored.
        if (database != null) {
            try {
                database.close();
            } catch (Exception e) {

            }
        }

        database = db;

        return database;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        if (openHelper != null) {
            return openHelper.getReadableDatabase();
        }

        if ((database != null) && (database.isOpen())) {
            return database;
        }

        SQLiteDatabase db = null;

        try {
            return getWritableDatabase();
        } catch (SQLiteException e1) {
            // Without a path there is no file to reopen read-only, so the write error is rethrown.
            if (databasePath == null) {
                throw e1;
            }

            Log.e(TAG, "Couldn't open " + databasePath + " for writing (will try read-only):", e1);
        }

        try {
            db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
            int version = db.getVersion();

            // A read-only handle cannot run schema changes, so any version mismatch is an error.
            if (version != this.version) {
                String exceptionString = "Can't upgrade read-only database from version " + db.getVersion() + " to " +
                            this.version + ": " + databasePath;
                throw new SQLiteException(exceptionString);
            }

            Log.w(TAG, "Opened " + databasePath + " in read-only mode");
            database = db;
            // Clearing db stops the finally block from closing the handle just cached. On any
            // exception the read-only handle is closed instead.
            db = null;
            return this.database;
        } finally {
            if ((db != null) && (db != database)) {
                db.close();
            }
        }
    }

    public abstract void onCreateSchema(SQLiteDatabase db);

    public abstract void onUpgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion);
}
