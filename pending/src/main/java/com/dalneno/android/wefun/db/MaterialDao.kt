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
     * Returns rows with the given status plus every row newer than createTime, newest first. A row
     * that matches both conditions appears only once.
     */
    @Query("SELECT * FROM material where status = :status or createTime > :createTime ORDER BY createTime desc")
    fun queryMaterials(status: Int, createTime: Long): List<Material>

    @Query("SELECT * FROM material where topicId = :topicId ORDER BY createTime desc")
    fun queryMaterialsByTopic(topicId: String): List<Material>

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

    @Query("update material set createTime = :createTime where id = :materialId")
    fun updateCreateTime(materialId: String, createTime: Long)

    @Query("update material set content = :content where id = :materialId")
    fun updateContent(materialId: String, content: String)

    @Query("delete from material where id = :materialId")
    fun deleteMaterial(materialId: String)

    @Query("update material set zipFile = :zipFile where id = :materialId")
    fun updateZipFile(materialId: String, zipFile: String)

    /**
     * deleteMaterial touches only the material table, so upload rows for that material stay until
     * this is called.
     */
    @Query("delete from UploadTaskInfo where materialId = :materialId")
    fun clearUploads(materialId: String)

    @Query("select * from UploadTaskInfo where materialId = :materialId")
    fun queryUploads(materialId: String): List<UploadTaskInfo>

}
