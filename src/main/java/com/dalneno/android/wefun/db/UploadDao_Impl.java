/*
 * Implements MaterialDao with Room's statement helpers over the material and segment_info tables.
 * The constructor prepares two INSERT OR REPLACE adapters, which map a Material or UploadTaskInfo
 * onto numbered statement parameters, and six shared UPDATE or DELETE statements keyed by material
 * id or md5. Every write method checks that it is off the main thread and runs inside a
 * transaction that is ended in a finally block. The statement-based methods bind, execute and then
 * give the statement back for reuse. The three queries bind into a pooled RoomSQLiteQuery, copy
 * each cursor row into a new object, and close the cursor and release the query on every path.
 */
package com.dalneno.android.wefun.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dalneno.android.wefun.module.upload.UploadTaskInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class UploadDao_Impl implements MaterialDao {
    /**
     * The database that every adapter and shared statement is built against; it also supplies the
     * transaction calls and the main-thread check used by each method.
     */
    private final RoomDatabase database;
    /**
     * All of these are built once in the constructor. A SharedSQLiteStatement's acquire returns a
     * cached compiled statement when it is free, so every acquire must be paired with release.
     */
    private final EntityInsertionAdapter materialInsertionAdapter;
    private final EntityInsertionAdapter segmentInfoInsertionAdapter;
    private final SharedSQLiteStatement updateMaterialStatusStatement;
    private final SharedSQLiteStatement updateMaterialFileIdStatement;
    private final SharedSQLiteStatement updateMaterialPostIdStatement;
    private final SharedSQLiteStatement deleteMaterialStatement;
    private final SharedSQLiteStatement updateMaterialZipFileStatement;
    private final SharedSQLiteStatement deleteSegmentInfoStatement;

    public UploadDao_Impl(RoomDatabase database) {
        this.database = database;
        // Parameter indexes 1 to 14 follow the column list in createQuery, so adding or reordering
        // a column means changing both together.
        this.materialInsertionAdapter = new EntityInsertionAdapter<Material>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, Material value) {
                // Nullable getters bind SQL NULL instead of a string. id, zip_file and fileId are
                // declared NOT NULL and have no default, so a null there makes SQLite abort the
                // row and the insert throws.
                if (value.getMaterialId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getMaterialId());
                }
                // Primitive-valued fields such as creation time, op type, user id and status are
                // bound with bindLong without a null branch.
                stmt.bindLong(2, value.getCreateTime());
                if (value.getContent() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getContent());
                }
                if (value.getTopicId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getTopicId());
                }
                stmt.bindLong(5, value.getOpType());
                // post_id, parent_comment_id and user_id_at are nullable INTEGER columns, so a
                // null Long is stored as NULL rather than 0.
                if (value.getPostId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getPostId());
                }
                if (value.getParentCommentId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getParentCommentId());
                }
                if (value.getUserIdToAt() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getUserIdToAt());
                }
                if (value.getPaths() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getPaths());
                }
                if (value.getCovers() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getCovers());
                }
                if (value.getZipFile() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getZipFile());
                }
                stmt.bindLong(12, value.getUserId());
                stmt.bindLong(13, value.getStatus());
                if (value.getFileId() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getFileId());
                }
            }

            @Override
            public String createQuery() {
                // Because of OR REPLACE, a Material whose id already exists overwrites that whole
                // row instead of failing on the primary key.
                return "INSERT OR REPLACE INTO `material`(`id`,`c_time`,`content`,`topic_id`,`op_type`,`post_id`,`parent_comment_id`,`user_id_at`,`paths`,`covers`,`zip_file`,`user_id`,`status`,`fileId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Nine parameters in createQuery's column order; md5 at index 8 is the table's primary
        // key.
        this.segmentInfoInsertionAdapter = new EntityInsertionAdapter<UploadTaskInfo>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, UploadTaskInfo value) {
                stmt.bindLong(1, value.getSegSize());
                stmt.bindLong(2, value.getTotalSeg());
                stmt.bindLong(3, value.getQueryInterval());
                if (value.getFileId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getFileId());
                }
                if (value.getExtraInfo() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getExtraInfo());
                }
                stmt.bindLong(6, value.getResultCode());
                // The s_index column is filled from getState, and queryUploads reads it back into
                // the same constructor position.
                stmt.bindLong(7, value.getState());
                if (value.getMd5() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getMd5());
                }
                if (value.getSha256Digest() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getSha256Digest());
                }
            }

            @Override
            public String createQuery() {
                // md5 is the primary key, so a second UploadTaskInfo with an equal md5 replaces
                // the first and the table holds at most one row per md5. For example, inserting
                // md5 "a" with total_seg 4 and then again with total_seg 6 leaves one row, and
                // queryUploads("a") returns a single item with total_seg 6.
                return "INSERT OR REPLACE INTO `segment_info`(`seg_size`,`total_seg`,`query_interval`,`file_id`,`extra_info`,`result_code`,`s_index`,`md5`,`sha245`) VALUES (?,?,?,?,?,?,?,?,?)";
            }
        };
        // In each update statement the new value is parameter 1 and the id is parameter 2. The
        // delete statements have only the key, at parameter 1. The methods below bind in that
        // order.
        this.updateMaterialStatusStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "update material set status = ? where id = ?";
            }
        };
        this.updateMaterialFileIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "update material set fileId = ? where id = ?";
            }
        };
        this.updateMaterialPostIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "update material set post_id = ? where id = ?";
            }
        };
        this.deleteMaterialStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "delete from material where id = ?";
            }
        };
        this.updateMaterialZipFileStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "update material set zip_file = ? where id = ?";
            }
        };
        this.deleteSegmentInfoStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "delete from segment_info where md5 = ?";
            }
        };
    }

    @Override
    public void insertMaterial(Material video) {
        // The adapter compiles, binds and executes the INSERT. If it throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            this.materialInsertionAdapter.insert(video);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insertUpload(UploadTaskInfo segment) {
        // Same pattern as insertMaterial, but for segment_info, where a row with an existing md5
        // is replaced.
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            this.segmentInfoInsertionAdapter.insert(segment);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void updateStatus(String id, int status) {
        this.database.assertNotMainThread();
        // The statement is acquired and bound before the transaction starts. It is released in the
        // finally block after the transaction ends, even when the update throws.
        SupportSQLiteStatement stmt = this.updateMaterialStatusStatement.acquire();
        stmt.bindLong(1, status);
        // A null id binds NULL. Since id = NULL is never true in SQL, the update then changes no
        // rows instead of failing.
        if (id == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, id);
        }
        this.database.beginTransaction();
        try {
            // The count of changed rows is discarded, so updating an id that is not stored
            // completes without any signal.
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateMaterialStatusStatement.release(stmt);
        }
    }

    @Override
    public void updateFileId(String id, String fileId) {
        this.database.assertNotMainThread();
        // The new fileId is bound first, then the id for the WHERE clause. fileId is NOT NULL, so
        // a null value throws when the id matches a row, and the transaction is rolled back.
        SupportSQLiteStatement stmt = this.updateMaterialFileIdStatement.acquire();
        if (fileId == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, fileId);
        }
        if (id == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, id);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateMaterialFileIdStatement.release(stmt);
        }
    }

    @Override
    public void updateResId(String id, long resId) {
        this.database.assertNotMainThread();
        // resId is written into the post_id column of the row with this id.
        SupportSQLiteStatement stmt = this.updateMaterialPostIdStatement.acquire();
        stmt.bindLong(1, resId);
        if (id == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, id);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateMaterialPostIdStatement.release(stmt);
        }
    }

    @Override
    public void deleteMaterial(String id) {
        this.database.assertNotMainThread();
        // Since id is the primary key, at most one row is deleted, and a null or unknown id
        // deletes nothing.
        SupportSQLiteStatement stmt = this.deleteMaterialStatement.acquire();
        if (id == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, id);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteMaterialStatement.release(stmt);
        }
    }

    @Override
    public void updateZipFile(String id, String zipFile) {
        this.database.assertNotMainThread();
        // zip_file is NOT NULL, so a null zipFile throws for a matching row. The finally block
        // still ends the transaction and releases the statement.
        SupportSQLiteStatement stmt = this.updateMaterialZipFileStatement.acquire();
        if (zipFile == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, zipFile);
        }
        if (id == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, id);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateMaterialZipFileStatement.release(stmt);
        }
    }

    @Override
    public void clearUploads(String md5) {
        this.database.assertNotMainThread();
        // Removes the segment_info row for this md5, the same key that insertUpload replaces on
        // and queryUploads reads by.
        SupportSQLiteStatement stmt = this.deleteSegmentInfoStatement.acquire();
        if (md5 == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, md5);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteSegmentInfoStatement.release(stmt);
        }
    }

    @Override
    public List<Material> queryMaterials(int opType, long userId) {
        // The 2 is the number of bind arguments. acquire takes a pooled query object that must be
        // released, which happens in the finally block after the cursor closes.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("select * from material where op_type = ? and user_id = ? order by c_time desc", 2);
        int _argIndex = 1;
        _sql.bindLong(_argIndex, opType);
        _argIndex = 2;
        _sql.bindLong(_argIndex, userId);
        // The main-thread check comes after binding but before the cursor is opened, so a call
        // from the main thread throws without touching the database.
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _sql, false);
        try {
            // Indexes are looked up by name once, before the loop. getColumnIndexOrThrow throws if
            // a column is missing from the result, so a schema mismatch shows up here.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "c_time");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _cursorIndexOfTopicId = CursorUtil.getColumnIndexOrThrow(_cursor, "topic_id");
            final int _cursorIndexOfOpType = CursorUtil.getColumnIndexOrThrow(_cursor, "op_type");
            final int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_id");
            final int _cursorIndexOfParentCommentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_comment_id");
            final int _cursorIndexOfUserIdToAt = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id_at");
            final int _cursorIndexOfPaths = CursorUtil.getColumnIndexOrThrow(_cursor, "paths");
            final int _cursorIndexOfCovers = CursorUtil.getColumnIndexOrThrow(_cursor, "covers");
            final int _cursorIndexOfZipFile = CursorUtil.getColumnIndexOrThrow(_cursor, "zip_file");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
            // The list is presized from the row count. Rows arrive newest first by c_time, so rows
            // with c_time 5, 9 and 7 end up in the list as 9, 7, 5.
            final List<Material> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _tmpMaterialId;
                _tmpMaterialId = _cursor.getString(_cursorIndexOfId);
                final long _tmpCreateTime;
                _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
                final String _tmpContent;
                _tmpContent = _cursor.getString(_cursorIndexOfContent);
                final String _tmpTopicId;
                _tmpTopicId = _cursor.getString(_cursorIndexOfTopicId);
                final int _tmpOpType;
                _tmpOpType = _cursor.getInt(_cursorIndexOfOpType);
                final Long _tmpPostId;
                // isNull is checked first so that a NULL post_id becomes a null Long rather than a
                // number read from the cursor.
                if (_cursor.isNull(_cursorIndexOfPostId)) {
                    _tmpPostId = null;
                } else {
                    _tmpPostId = _cursor.getLong(_cursorIndexOfPostId);
                }
                final Long _tmpParentCommentId;
                if (_cursor.isNull(_cursorIndexOfParentCommentId)) {
                    _tmpParentCommentId = null;
                } else {
                    _tmpParentCommentId = _cursor.getLong(_cursorIndexOfParentCommentId);
                }
                final Long _tmpUserIdToAt;
                if (_cursor.isNull(_cursorIndexOfUserIdToAt)) {
                    _tmpUserIdToAt = null;
                } else {
                    _tmpUserIdToAt = _cursor.getLong(_cursorIndexOfUserIdToAt);
                }
                final String _tmpPaths;
                _tmpPaths = _cursor.getString(_cursorIndexOfPaths);
                final String _tmpCovers;
                _tmpCovers = _cursor.getString(_cursorIndexOfCovers);
                final String _tmpZipFile;
                _tmpZipFile = _cursor.getString(_cursorIndexOfZipFile);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final String _tmpFileId;
                _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
                // Values are passed in the table's column order, the same order used by the
                // insertion adapter's bind.
                _result.add(new Material(_tmpMaterialId, _tmpCreateTime, _tmpContent, _tmpTopicId, _tmpOpType, _tmpPostId, _tmpParentCommentId, _tmpUserIdToAt, _tmpPaths, _tmpCovers, _tmpZipFile, _tmpUserId, _tmpStatus, _tmpFileId));
            }
            return _result;
        } finally {
            // This runs both on success and when reading throws, so neither the cursor nor the
            // pooled query is left open.
            _cursor.close();
            _sql.release();
        }
    }

    @Override
    public List<Material> queryMaterialsById(String materialId) {
        // Uses the same row mapping as queryMaterials. id is the primary key, so the list has zero
        // or one element and the ordering has no effect. A null materialId binds NULL and gives an
        // empty list.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("select * from material where id = ? order by c_time desc", 1);
        int _argIndex = 1;
        if (materialId == null) {
            _sql.bindNull(_argIndex);
        } else {
            _sql.bindString(_argIndex, materialId);
        }
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _sql, false);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "c_time");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _cursorIndexOfTopicId = CursorUtil.getColumnIndexOrThrow(_cursor, "topic_id");
            final int _cursorIndexOfOpType = CursorUtil.getColumnIndexOrThrow(_cursor, "op_type");
            final int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_id");
            final int _cursorIndexOfParentCommentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_comment_id");
            final int _cursorIndexOfUserIdToAt = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id_at");
            final int _cursorIndexOfPaths = CursorUtil.getColumnIndexOrThrow(_cursor, "paths");
            final int _cursorIndexOfCovers = CursorUtil.getColumnIndexOrThrow(_cursor, "covers");
            final int _cursorIndexOfZipFile = CursorUtil.getColumnIndexOrThrow(_cursor, "zip_file");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
            final List<Material> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _tmpMaterialId;
                _tmpMaterialId = _cursor.getString(_cursorIndexOfId);
                final long _tmpCreateTime;
                _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
                final String _tmpContent;
                _tmpContent = _cursor.getString(_cursorIndexOfContent);
                final String _tmpTopicId;
                _tmpTopicId = _cursor.getString(_cursorIndexOfTopicId);
                final int _tmpOpType;
                _tmpOpType = _cursor.getInt(_cursorIndexOfOpType);
                final Long _tmpPostId;
                if (_cursor.isNull(_cursorIndexOfPostId)) {
                    _tmpPostId = null;
                } else {
                    _tmpPostId = _cursor.getLong(_cursorIndexOfPostId);
                }
                final Long _tmpParentCommentId;
                if (_cursor.isNull(_cursorIndexOfParentCommentId)) {
                    _tmpParentCommentId = null;
                } else {
                    _tmpParentCommentId = _cursor.getLong(_cursorIndexOfParentCommentId);
                }
                final Long _tmpUserIdToAt;
                if (_cursor.isNull(_cursorIndexOfUserIdToAt)) {
                    _tmpUserIdToAt = null;
                } else {
                    _tmpUserIdToAt = _cursor.getLong(_cursorIndexOfUserIdToAt);
                }
                final String _tmpPaths;
                _tmpPaths = _cursor.getString(_cursorIndexOfPaths);
                final String _tmpCovers;
                _tmpCovers = _cursor.getString(_cursorIndexOfCovers);
                final String _tmpZipFile;
                _tmpZipFile = _cursor.getString(_cursorIndexOfZipFile);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final String _tmpFileId;
                _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
                _result.add(new Material(_tmpMaterialId, _tmpCreateTime, _tmpContent, _tmpTopicId, _tmpOpType, _tmpPostId, _tmpParentCommentId, _tmpUserIdToAt, _tmpPaths, _tmpCovers, _tmpZipFile, _tmpUserId, _tmpStatus, _tmpFileId));
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }

    @Override
    public List<UploadTaskInfo> queryUploads(String md5) {
        // md5 is the primary key, so the result holds at most one UploadTaskInfo, and a null md5
        // matches nothing and returns an empty list.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("select * from segment_info where md5 = ?", 1);
        int _argIndex = 1;
        if (md5 == null) {
            _sql.bindNull(_argIndex);
        } else {
            _sql.bindString(_argIndex, md5);
        }
        this.database.assertNotMainThread();
        final Cursor _cursor = DBUtil.query(this.database, _sql, false);
        try {
            final int _cursorIndexOfSegSize = CursorUtil.getColumnIndexOrThrow(_cursor, "seg_size");
            final int _cursorIndexOfTotalSeg = CursorUtil.getColumnIndexOrThrow(_cursor, "total_seg");
            final int _cursorIndexOfQueryInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "query_interval");
            final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
            final int _cursorIndexOfExtraInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "extra_info");
            final int _cursorIndexOfResultCode = CursorUtil.getColumnIndexOrThrow(_cursor, "result_code");
            // The state value is stored in the s_index column, and the sha245 column holds what
            // insertUpload took from getSha256Digest.
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "s_index");
            final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
            final int _cursorIndexOfSha256Digest = CursorUtil.getColumnIndexOrThrow(_cursor, "sha245");
            final List<UploadTaskInfo> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final UploadTaskInfo _item;
                final int _tmpSegSize;
                _tmpSegSize = _cursor.getInt(_cursorIndexOfSegSize);
                final int _tmpTotalSeg;
                _tmpTotalSeg = _cursor.getInt(_cursorIndexOfTotalSeg);
                final int _tmpQueryInterval;
                _tmpQueryInterval = _cursor.getInt(_cursorIndexOfQueryInterval);
                final String _tmpFileId;
                _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
                final String _tmpExtraInfo;
                _tmpExtraInfo = _cursor.getString(_cursorIndexOfExtraInfo);
                final int _tmpResultCode;
                _tmpResultCode = _cursor.getInt(_cursorIndexOfResultCode);
                final int _tmpState;
                _tmpState = _cursor.getInt(_cursorIndexOfState);
                final String _tmpMd5;
                _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
                final String _tmpSha256Digest;
                _tmpSha256Digest = _cursor.getString(_cursorIndexOfSha256Digest);
                // Constructor arguments come in the same order as insertUpload's bind indexes 1 to
                // 9, so a row read back carries the fields that were stored.
                _item = new UploadTaskInfo(_tmpSegSize, _tmpTotalSeg, _tmpQueryInterval, _tmpFileId, _tmpExtraInfo, _tmpResultCode, _tmpState, _tmpMd5, _tmpSha256Digest);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }
}
