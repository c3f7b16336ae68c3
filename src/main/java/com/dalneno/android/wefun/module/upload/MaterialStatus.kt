/*
 * Immutable value holding a status code, a resource id and an operation type, with equality and
 * hash over all three fields.
 */
package com.dalneno.android.wefun.module.upload

class MaterialStatus(val status: Int, val resId: Long, val opType: Int) {
    /**
     * Needs status 1 and a positive resId, so status 1 with resId 0 counts as neither ready nor
     * failed.
     */
    val isReady: Boolean
        get() = status == 1 && resId > 0
    val isFailed: Boolean
        get() = status == 2

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is MaterialStatus) return false

        return status == other.status && resId == other.resId && opType == other.opType
    }

    override fun hashCode(): Int {
        var result = status
        result = 31 * result + resId.hashCode()
        result = 31 * result + opType
        return result
    }

    override fun toString(): String {
        return "MaterialStatus(status=$status, resId=$resId, opType=$opType)"
    }
}
