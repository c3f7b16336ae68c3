/*
 * Builds the GET URL for the update check by appending a query string to an index.ashx endpoint,
 * with version data from the caller and firmware, model and manufacturer from DeviceInfo. Every
 * parameter goes through appendParam, which starts the query with "?" and skips keys already
 * present.
 */
package com.dalneno.android.wefun.feature.main.home.module.update

import android.content.Context
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.http.HttpManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object UpdateUrlBuilder {
        private var typeCode = "4"
        private var baseUrl = "http://update.example/"
        // the "wefun.server" setting (HttpConfig.serverUrl) takes the update host too, path kept
        private val updateUrl get() = (HttpManager.getInstance().config.serverUrl?.plus("/") ?: baseUrl) + "index.ashx"

    fun buildUrl(context: Context, versionName: String, versionCode: Int, manual: Boolean) : String {
        // updateUrl is read again on every build, so a changed serverUrl takes effect on the next
        // check.
        var url = StringBuffer(updateUrl)
        appendParam(url, "mt", typeCode)
        appendParam(url, "qt", "1502")
        appendParam(url, "fwversion", "ALL")
        appendParam(url, "version", versionName)
        appendParam(url, "versioncode", versionCode.toString())
        appendParam(url, "softid", "YOUR_SOFT_ID")
        appendParam(url, "Ismanual", (if(manual){1}else{0}).toString())
        // The !! throws NullPointerException when the firmware version is null.
        appendParam(url, "Supfirm", DeviceInfo.getFirmwareVersion()!!)
        // Only model and manufacturer are percent-encoded; the other values are appended as they
        // are.
        appendParam(url, "SupPhone", urlEncode(DeviceInfo.getModel()))
        appendParam(url, "Company", urlEncode(DeviceInfo.getManufacturer()))

        return url.toString()
    }

    // appends the key only when it is not yet part of the query
    fun appendParam(sb: StringBuffer, key : String, vararg values: String) {
        if (sb.indexOf("?$key=") == -1 && sb.indexOf("&$key=") == -1) {
            // Each value adds its own pair, so appendParam(sb, "k", "a", "b") gives ?k=a&k=b, and
            // no values adds nothing; the first pair, e.g. index.ashx?mt=4, takes "?".
            values.forEach {
                if (sb.indexOf("?") == -1) {
                    sb.append("?")
                } else {
                    sb.append("&")
                }
                sb.append(key)
                sb.append("=")
                sb.append(it)
            }
        }
    }


    /**
     * Spaces come out as %20 instead of "+", e.g. "Pixel 7" becomes "Pixel%207"; if UTF-8 is
     * unsupported the empty initial value is returned.
     */
    fun urlEncode(value: String): String {
        var source = value;
        var encoder = "";
        try {
            val b = URLEncoder.encode(source, "UTF-8");
            encoder = b.replace(Regex("\\+"), "%20")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace();
        }
        return encoder;
    }
}
