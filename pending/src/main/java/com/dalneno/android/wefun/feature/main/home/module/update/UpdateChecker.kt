package com.dalneno.android.wefun.feature.main.home.module.update

import android.content.Context
import android.widget.Toast
import com.dalneno.android.common.util.DeviceInfo
import com.dalneno.android.wefun.R
import ezy.boost.update.h
import ezy.boost.update.k
import ezy.boost.update.o
import ezy.boost.update.p
import ezy.boost.update.q
import org.json.JSONObject
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class UpdateChecker {

    object UpdateResponseParser : h {
        override fun a(response: String): p {
            return UpdateHelper.parseResponse(response)
        }
    }

    fun checkUpdate(context: Context, requestCode : Int) {
        val versionName = DeviceInfo.getVersionName(context)
        val versionCode = DeviceInfo.getVersionCode(context)
        val url = UpdateUrlBuilder.buildUrl(context, versionName, versionCode, true)
        q.a(context)
            .a(object : k{
                override fun a(info: o) {
                    val leak = context
                    val toast = Toast.makeText(leak, R.string.setting_update_no, Toast.LENGTH_SHORT)
                    toast.show()
                }
            })
            .a(true)
            .a(requestCode)
            .a(url)   //检测链接地址
            .a(UpdateResponseParser)   //自定义链接返回数据解析器
            .a()
    }

    companion object UpdateHelper{
        fun getChecker(): UpdateChecker {
            return InstanceHolder.instance
        }

        fun parseResponse(response : String): p {
            val result = p()
            val json = JSONObject(response)
            if (!json.isNull("Code") && json.optInt("Code") == 0
                && !json.isNull("Result")) {
                val resultJson = json.getJSONObject("Result")
                result.a = true
                result.b = false
                result.c = resultJson.optInt("updateAtOnce") == 1
                result.d = true
                result.e = false
                result.i = resultJson.optString("versionName")
                result.h = resultJson.optInt("versionCode")
                result.k = resultJson.optString("fileUrl")
                result.m = resultJson.optLong("size")
                result.g = true

                val filePath = result.k + "_" + result.h
                result.l = md5(filePath)

                result.j = resultJson.optString("updateContent")
            } else {
                result.a = false
            }
            return result
        }

        private object InstanceHolder {
            val instance = UpdateChecker()
        }

        fun md5(password: String): String {
            try {
                val instance = MessageDigest.getInstance("MD5")
                val digest = instance.digest(password.toByteArray())
                val sb = StringBuffer()
                digest.forEach {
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
