/*
 * Defines the Room database over two tables, material and segment_info, at schema version 1.
 * createOpenHelper hands a RoomOpenHelper delegate to the configured SQLite open helper factory.
 * The delegate creates or drops the tables and checks the live schema after a migration. On every
 * open it stores the database handle and starts the invalidation tracker before user callbacks
 * run. The tracker from createInvalidationTracker watches the same two tables, clearAllTables
 * empties both in one transaction, and the single DAO is built on first request and shared after
 * that.
 */
package com.dalneno.android.wefun.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDB_Impl extends AppDB {
    /**
     * Cached DAO instance. It is volatile so that a thread seeing it non-null in getMaterialDao's
     * unlocked check also sees a fully constructed object.
     */
    private volatile MaterialDao uploadDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 1 given to Delegate is the schema version; a database stored at another version is
        // migrated and then checked by validateMigration. The first string after the delegate is
        // the same identity hash that createAllTables writes into room_master_table, and
        // RoomOpenHelper compares the stored value with these strings on open.
        RoomOpenHelper delegate = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column names, types and NOT NULL flags here must agree with validateMigration
                // and with the DAO's INSERT statements. IF NOT EXISTS leaves existing tables and
                // their rows untouched.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `material` (`id` TEXT NOT NULL, `c_time` INTEGER NOT NULL, `content` TEXT, `topic_id` TEXT, `op_type` INTEGER NOT NULL, `post_id` INTEGER, `parent_comment_id` INTEGER, `user_id_at` INTEGER, `paths` TEXT, `covers` TEXT, `zip_file` TEXT NOT NULL, `user_id` INTEGER NOT NULL, `status` INTEGER NOT NULL, `fileId` TEXT NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `segment_info` (`seg_size` INTEGER NOT NULL, `total_seg` INTEGER NOT NULL, `query_interval` INTEGER NOT NULL, `file_id` TEXT NOT NULL, `extra_info` TEXT NOT NULL, `result_code` INTEGER NOT NULL, `s_index` INTEGER NOT NULL, `md5` TEXT NOT NULL, `sha245` TEXT NOT NULL, PRIMARY KEY(`md5`))");
                // room_master_table keeps one row under a fixed primary key, so INSERT OR REPLACE
                // overwrites that row rather than adding another.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e088f324b932de9432a21d44fcccff89\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the two entity tables are dropped; room_master_table stays, and its row is
                // rewritten whenever createAllTables runs.
                _db.execSQL("DROP TABLE IF EXISTS `material`");
                _db.execSQL("DROP TABLE IF EXISTS `segment_info`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is null when no callbacks were registered. Otherwise each callback's
                // onCreate runs in list order.
                if (AppDB_Impl.this.mCallbacks != null) {
                    int _size = AppDB_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDB_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle and the invalidation tracker are set before user callbacks run, so a
                // callback's onOpen can already use this database.
                AppDB_Impl.this.mDatabase = _db;
                AppDB_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDB_Impl.this.mCallbacks != null) {
                    int _size = AppDB_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDB_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes Room's FTS sync triggers before migration steps alter tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Each Column is (name, type, notNull, primary-key position); position 1 marks the
                // only key column and 0 a non-key column. The expected TableInfo is compared with
                // TableInfo.read of the live table, and any difference in columns, keys or indices
                // throws with both listed. A migration that leaves even one nullability flag
                // different therefore stops the open.
                final HashMap<String, TableInfo.Column> _columnsMaterial = new HashMap<>(14);
                _columnsMaterial.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsMaterial.put("c_time", new TableInfo.Column("c_time", "INTEGER", true, 0));
                _columnsMaterial.put("content", new TableInfo.Column("content", "TEXT", false, 0));
                _columnsMaterial.put("topic_id", new TableInfo.Column("topic_id", "TEXT", false, 0));
                _columnsMaterial.put("op_type", new TableInfo.Column("op_type", "INTEGER", true, 0));
                _columnsMaterial.put("post_id", new TableInfo.Column("post_id", "INTEGER", false, 0));
                _columnsMaterial.put("parent_comment_id", new TableInfo.Column("parent_comment_id", "INTEGER", false, 0));
                _columnsMaterial.put("user_id_at", new TableInfo.Column("user_id_at", "INTEGER", false, 0));
                _columnsMaterial.put("paths", new TableInfo.Column("paths", "TEXT", false, 0));
                _columnsMaterial.put("covers", new TableInfo.Column("covers", "TEXT", false, 0));
                _columnsMaterial.put("zip_file", new TableInfo.Column("zip_file", "TEXT", true, 0));
                _columnsMaterial.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
                _columnsMaterial.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
                _columnsMaterial.put("fileId", new TableInfo.Column("fileId", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMaterial = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesMaterial = new HashSet<>(0);
                final TableInfo _infoMaterial = new TableInfo("material", _columnsMaterial, _foreignKeysMaterial, _indicesMaterial);
                final TableInfo _existingMaterial = TableInfo.read(_db, "material");
                if (!_infoMaterial.equals(_existingMaterial)) {
                    throw new IllegalStateException("Migration didn't properly handle material(com.dalneno.android.wefun.db.Material).\n"
                            + " Expected:\n" + _infoMaterial + "\n"
                            + " Found:\n" + _existingMaterial);
                }
                // segment_info is checked the same way, with md5 as its only primary key column.
                final HashMap<String, TableInfo.Column> _columnsSegmentInfo = new HashMap<>(9);
                _columnsSegmentInfo.put("seg_size", new TableInfo.Column("seg_size", "INTEGER", true, 0));
                _columnsSegmentInfo.put("total_seg", new TableInfo.Column("total_seg", "INTEGER", true, 0));
                _columnsSegmentInfo.put("query_interval", new TableInfo.Column("query_interval", "INTEGER", true, 0));
                _columnsSegmentInfo.put("file_id", new TableInfo.Column("file_id", "TEXT", true, 0));
                _columnsSegmentInfo.put("extra_info", new TableInfo.Column("extra_info", "TEXT", true, 0));
                _columnsSegmentInfo.put("result_code", new TableInfo.Column("result_code", "INTEGER", true, 0));
                _columnsSegmentInfo.put("s_index", new TableInfo.Column("s_index", "INTEGER", true, 0));
                _columnsSegmentInfo.put("md5", new TableInfo.Column("md5", "TEXT", true, 1));
                _columnsSegmentInfo.put("sha245", new TableInfo.Column("sha245", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSegmentInfo = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesSegmentInfo = new HashSet<>(0);
                final TableInfo _infoSegmentInfo = new TableInfo("segment_info", _columnsSegmentInfo, _foreignKeysSegmentInfo, _indicesSegmentInfo);
                final TableInfo _existingSegmentInfo = TableInfo.read(_db, "segment_info");
                if (!_infoSegmentInfo.equals(_existingSegmentInfo)) {
                    throw new IllegalStateException("Migration didn't properly handle segment_info(com.dalneno.android.wefun.module.upload.UploadTaskInfo).\n"
                            + " Expected:\n" + _infoSegmentInfo + "\n"
                            + " Found:\n" + _existingSegmentInfo);
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "e088f324b932de9432a21d44fcccff89", "19b91329e0ec1b57b04c5182b32d5e20");
        // The delegate becomes the helper's callback, so create, upgrade and open events from the
        // factory-built helper go through the methods above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(delegate).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // This throws if called on the main thread. Both DELETEs share one transaction, so if
        // either fails, endTransaction rolls back both and neither table is left half cleared.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `material`");
            _db.execSQL("DELETE FROM `segment_info`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so observers can only be tied to material and
        // segment_info.
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "material", "segment_info");
    }

    @Override
    public MaterialDao getMaterialDao() {
        // This is the unlocked fast path once the DAO exists. The second null check inside the
        // lock keeps two racing first callers from building two instances.
        if (uploadDao != null) {
            return uploadDao;
        } else {
            synchronized (this) {
                if (uploadDao == null) {
                    uploadDao = new UploadDao_Impl(this);
                }
                return uploadDao;
            }
        }
    }
}
