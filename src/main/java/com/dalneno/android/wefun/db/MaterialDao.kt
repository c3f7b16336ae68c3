package com.dalneno.android.wefun.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.dalneno.android.wefun.module.upload.UploadTaskInfo

/**
 * 存储发布的帖子或回复的评论
 */
@Dao
abstract interface MaterialDao {

    /**
     * The user's stored rows of one operation type (2 = post), newest first.
     */
    @Query("select * from material where op_type = :opType and user_id = :userId order by c_time desc")
    fun queryMaterials(opType: Int, userId: Long): List<Material>

    /**
     * Callers pass the material's temp id.
     */
    @Query("select * from material where id = :materialId order by c_time desc")
    fun queryMaterialsById(materialId: String): List<Material>

    @Insert
    fun insertMaterial(material: Material)

    @Insert
    fun insertUpload(uploadTaskInfo: UploadTaskInfo)

    /**
     * The update and delete queries match on id. An unknown id changes no rows and raises no
     * error.
     */
    @Query("update material set status = :status where id = :materialId")
    fun updateStatus(materialId: String, status: Int)

    @Query("update material set post_id = :resId where id = :materialId")
    fun updateResId(materialId: String, resId: Long)

    /**
     * Stores the upload's file id (callers pass the fileId from the upload session).
     */
    @Query("update material set fileId = :fileId where id = :materialId")
    fun updateFileId(materialId: String, fileId: String)

    @Query("delete from material where id = :materialId")
    fun deleteMaterial(materialId: String)

    @Query("update material set zip_file = :zipFile where id = :materialId")
    fun updateZipFile(materialId: String, zipFile: String)

    /**
     * deleteMaterial touches only the material table; the segment progress of an upload stays
     * until this is called with the file's md5.
     */
    @Query("delete from segment_info where md5 = :md5")
    fun clearUploads(md5: String)

    @Query("select * from segment_info where md5 = :md5")
    fun queryUploads(md5: String): List<UploadTaskInfo>

}
