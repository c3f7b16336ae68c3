/*
 * Runs a manual app-update check through the UpdateManager library: checkUpdate builds the request
 * URL from the installed version, hands the library a parser, and shows a short toast on failure.
 * The library passes the raw response body to UpdateResponseParser, which delegates to
 * parseResponse in the companion to map the JSON fields onto UpdateInfo. One shared UpdateChecker
 * is created through InstanceHolder and returned by getChecker.
 */
package com.dalneno.android.wefun.feature.main.home.module.update

import android.content.Context
import android.widget.Toast
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.wefun.R
import ezy.boost.update.IUpdateParser
import ezy.boost.update.OnFailureListener
import ezy.boost.update.UpdateError
import ezy.boost.update.UpdateInfo
import ezy.boost.update.UpdateManager
import org.json.JSONObject
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class UpdateChecker {

    /**
     * Stateless object, so the same parser can be handed to every check.
     */
    object UpdateResponseParser : IUpdateParser {
        override fun parse(response: String): UpdateInfo {
            return UpdateHelper.parseResponse(response)
        }
    }

    fun checkUpdate(context: Context, requestCode : Int) {
        val versionName = DeviceInfo.getVersionName(context)
        val versionCode = DeviceInfo.getVersionCode(context)
        // The manual flag goes into the URL as Ismanual=1 and is matched by setManual(true) below.
        val url = UpdateUrlBuilder.buildUrl(context, versionName, versionCode, true)
        UpdateManager.create(context)
            .setOnFailureListener(object : OnFailureListener {
                // Every failure kind shows the same string resource; the UpdateError details are
                // not read.
                override fun onFailure(info: UpdateError) {
                    val toast = Toast.makeText(context, R.string.setting_update_no, Toast.LENGTH_SHORT)
                    toast.show()
                }
            })
            .setManual(true)
            .setNotifyId(requestCode)
            .setUrl(url)   //检测链接地址
            .setParser(UpdateResponseParser)   //自定义链接返回数据解析器
            .check()
    }

    companion object UpdateHelper{
        fun getChecker(): UpdateChecker {
            return InstanceHolder.instance
        }

        /**
         * An update is reported only when Code is present and 0 and Result is non-null; otherwise
         * only hasUpdate=false is set. Malformed text throws JSONException from the constructor,
         * since nothing here catches it. Missing fields fall back to optX defaults, so a Result
         * without versionCode yields 0.
         */
        fun parseResponse(response : String): UpdateInfo {
            val result = UpdateInfo()
            val json = JSONObject(response)
            if (!json.isNull("Code") && json.optInt("Code") == 0
                && !json.isNull("Result")) {
                val resultJson = json.getJSONObject("Result")
                result.hasUpdate = true
                result.isSilent = false
                // For example "updateAtOnce":1 gives a forced update, and any other value or a
                // missing key gives a normal one.
                result.isForce = resultJson.optInt("updateAtOnce") == 1
                result.isAutoInstall = true
                result.isIgnorable = false
                result.versionName = resultJson.optString("versionName")
                result.versionCode = resultJson.optInt("versionCode")
                result.url = resultJson.optString("fileUrl")
                result.size = resultJson.optLong("size")

                // The md5 hashes this string, not the downloaded file: url "a" with versionCode 5
                // hashes "a_5", so a new version code yields a new value.
                val filePath = result.url + "_" + result.versionCode
                result.md5 = md5(filePath)

                result.updateContent = resultJson.optString("updateContent")
            } else {
                result.hasUpdate = false
            }
            return result
        }

        /**
         * A Kotlin object is initialised on first access, so the checker is built when getChecker
         * is first called.
         */
        private object InstanceHolder {
            val instance = UpdateChecker()
        }

        /**
         * Returns 32 lowercase hex characters of the UTF-8 bytes, or an empty string if MD5 is
         * unavailable.
         */
        fun md5(password: String): String {
            try {
                val instance = MessageDigest.getInstance("MD5")
                val digest = instance.digest(password.toByteArray())
                val sb = StringBuffer()
                digest.forEach {
                    // Masking turns a signed byte into 0..255, e.g. -1 becomes "ff", and the
                    // padding makes 0x0a "0a", so each byte gives exactly two characters.
                    var shaHex = Integer.toHexString(it.toInt() and 0xFF)
                    if (shaHex.length < 2) {
                        shaHex = "0" + shaHex;
                    }
                    sb.append(shaHex)
                }
                return sb.toString()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            return ""
        }
    }
}
