/*
 * Mutable description of one upload request: retry count, url, headers, body data, method, time,
 * mode, flag and extra data. equals and hashCode cover all nine fields, while toString prints only
 * the method, time, data and headers.
 */
package com.dalneno.android.wefun.module.upload

/**
 * Defaults give three retries, mode 1 and an empty header map; headers may still be set to null
 * later.
 */
class UploadTarget(var retries: Int = 3, var url: String = "", var headers: HashMap<String, Any>? = HashMap(),
                   var data: String = "", val method: String = "", private val time: Int = 0, var mode: Int = 1,
                   var flag: Int = 0,var extraData: String = "") {

    /**
     * Leaves out retries, url, mode, flag and extraData, so two targets with the same text may
     * still be unequal.
     */
    override fun toString(): String {
        val sb1 = StringBuffer()
        sb1.append("method:" + method + "\n")
        sb1.append("time:" + time + "\n")
        sb1.append("data:" + data + "\n")
        sb1.append("head:" + "\n")
        if (headers != null) {
            for (o in headers!!.keys) {
                sb1.append(o.toString() + ":" + headers!![o] + "\n")
            }
        }
        return sb1.toString()
    }

    /**
     * Because most fields are var, changing one after the object is put in a hashed collection
     * changes its hash, and lookups can then miss it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadTarget) return false

        return retries == other.retries
                && url == other.url
                && headers == other.headers
                && data == other.data
                && method == other.method
                && time == other.time
                && mode == other.mode
                && flag == other.flag
                && extraData == other.extraData
    }

    override fun hashCode(): Int {
        var result = retries.hashCode()
        result = 31 * result + url.hashCode()
        // Null headers add 0, so null and an empty map hash differently yet never compare equal
        // either.
        result = 31 * result + (headers?.hashCode() ?: 0)
        result = 31 * result + data.hashCode()
        result = 31 * result + method.hashCode()
        result = 31 * result + time
        result = 31 * result + mode
        result = 31 * result + flag
        result = 31 * result + extraData.hashCode()
        return result
    }
}
