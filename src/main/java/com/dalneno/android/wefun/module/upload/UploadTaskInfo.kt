/*
 * Immutable record of one upload task's parameters and results: segment size and count, query
 * interval, file id, extra info, result code, state and two digest strings. The numeric fields
 * default to -1, except state, which defaults to 0. equals and hashCode both use all nine fields,
 * and toString prints six of them.
 */
package com.dalneno.android.wefun.module.upload

class UploadTaskInfo(val segSize: Int = -1, val totalSeg: Int = -1, val queryInterval: Int = -1, val fileId: String = "",
                     val extraInfo: String = "", val resultCode: Int = -1, val state: Int = 0, val md5: String = "",
                     val sha256Digest: String = "") {

    /**
     * Leaves out state, md5 and sha256Digest. Two instances with equal text can still differ.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("segSize:").append(segSize).append(";")
        sb.append("totalSeg:").append(totalSeg).append(";")
        sb.append("queryInterval:").append(queryInterval).append(";")
        sb.append("fileId:").append(fileId).append(";")
        sb.append("extraInfo:").append(extraInfo).append(";")
        sb.append("resultCode:").append(resultCode)
        return sb.toString()
    }

    /**
     * Compares all nine fields, including the state and digests that toString leaves out.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadTaskInfo) return false

        return segSize == other.segSize
                && totalSeg == other.totalSeg
                && queryInterval == other.queryInterval
                && fileId == other.fileId
                && extraInfo == other.extraInfo
                && resultCode == other.resultCode
                && state == other.state
                && md5 == other.md5
                && sha256Digest == other.sha256Digest
    }

    /**
     * Folds the same nine fields, in the same order as equals, with the multiplier 31, so equal
     * instances always give equal hashes.
     */
    override fun hashCode(): Int {
        // Int.hashCode returns the value itself, so starting from segSize.hashCode() is the same
        // as starting from segSize.
        var result = segSize.hashCode()
        result = 31 * result + totalSeg.hashCode()
        result = 31 * result + queryInterval.hashCode()
        result = 31 * result + fileId.hashCode()
        result = 31 * result + extraInfo.hashCode()
        result = 31 * result + resultCode.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + md5.hashCode()
        result = 31 * result + sha256Digest.hashCode()
        return result
    }
}
