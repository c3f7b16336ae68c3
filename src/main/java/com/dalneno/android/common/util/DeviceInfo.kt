/*
 * Gathers facts about the running app and device: package version, hardware model and ABI, OS
 * release, process name, network state, telephony id and free storage. Each getter is stateless,
 * and most catch their own exceptions, returning a fallback such as 0, an empty string, null,
 * false or -1 instead of throwing. getDeviceSummary chains these getters with the display and
 * memory helpers into one multi-line key=value text. The maker checks at the end match substrings
 * of the model and manufacturer strings.
 */
package com.dalneno.android.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import android.text.TextUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

object DeviceInfo {

    /**
     * Returns 0 when the package lookup fails, so 0 means unknown rather than a real version code.
     */
    fun getVersionCode(ctx: Context): Int {
        var version = 0
        try {
            version = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_INSTRUMENTATION).versionCode
        } catch (ignore: Exception) {
        }
        return version
    }

    fun getVersionName(context: Context): String {
        var versionName: String
        try {
            versionName = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA).versionName
        } catch (e: Exception) {
            // Any lookup failure yields an empty string rather than an exception.
            versionName = ""
        }
        return versionName
    }

    fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    @JvmStatic
    fun getModel(): String {
        return Build.MODEL
    }

    /**
     * Any SDK level not listed, including every level above P, reports the release string as is.
     */
    private fun getOsVersionFromSdk(): String {
        val map = HashMap<Int, String>().apply {
            put(Build.VERSION_CODES.CUPCAKE, "1.5")
            put(Build.VERSION_CODES.DONUT, "1.6")
            put(Build.VERSION_CODES.ECLAIR, "2.0")
            put(Build.VERSION_CODES.ECLAIR_0_1, "2.0.1")
            put(Build.VERSION_CODES.ECLAIR_MR1, "2.1")
            put(android.os.Build.VERSION_CODES.FROYO, "2.2")
            put(android.os.Build.VERSION_CODES.GINGERBREAD, "2.3")
            put(android.os.Build.VERSION_CODES.GINGERBREAD_MR1, "2.3.3")
            put(android.os.Build.VERSION_CODES.HONEYCOMB, "3.0")
            put(android.os.Build.VERSION_CODES.HONEYCOMB_MR1, "3.1")
            put(android.os.Build.VERSION_CODES.HONEYCOMB_MR2, "3.2")
            put(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH, "4.0")
            put(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1, "4.0.3")
            put(android.os.Build.VERSION_CODES.JELLY_BEAN, "4.1")
            put(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1, "4.2")
            put(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2, "4.3")
            put(android.os.Build.VERSION_CODES.KITKAT, "4.4")
            put(android.os.Build.VERSION_CODES.KITKAT_WATCH, "4.4W")
            put(android.os.Build.VERSION_CODES.LOLLIPOP, "5.0")
            put(android.os.Build.VERSION_CODES.LOLLIPOP_MR1, "5.1")
            put(android.os.Build.VERSION_CODES.M, "6.0")
            put(android.os.Build.VERSION_CODES.N, "7.0")
            put(android.os.Build.VERSION_CODES.N_MR1, "7.1")
            put(android.os.Build.VERSION_CODES.O, "8.0")
            put(android.os.Build.VERSION_CODES.O_MR1, "8.1")
            put(android.os.Build.VERSION_CODES.P, "9.0")
        }

        return map[android.os.Build.VERSION.SDK_INT] ?: android.os.Build.VERSION.RELEASE
    }

    fun getFirmwareVersion(): String? {
        var firmwareVersion: String? = null
        try {
            firmwareVersion = android.os.Build.VERSION.RELEASE
            // Accepts RELEASE only when it is a single digit, a dot and a digit, optionally
            // followed by another dot and digit, such as 4.4 or 8.1.0. A release of 10 fails the
            // match, becomes null and falls back to getOsVersionFromSdk, which for that unlisted
            // level still answers 10.
            val p = Pattern.compile("([0-9]\\.[0-9])|([0-9]\\.[0-9]\\.[0-9])")
            val m = p.matcher(firmwareVersion!!)
            if (!m.matches()) {
                firmwareVersion = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Also reached when RELEASE is null, because the non-null assertion throws inside the try
        // and leaves firmwareVersion null.
        if (firmwareVersion == null) {
            firmwareVersion = getOsVersionFromSdk()
        }
        return firmwareVersion
    }

    fun getProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            // cmdline holds NUL-separated arguments and no newline, so readLine returns the whole
            // content, or null for an empty file. The trim predicate strips NULs and whitespace
            // from both ends.
            var processName = reader.readLine()
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim { it <= ' ' }
            }
            return processName
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            // Runs on every path, including after the early return above, so the reader is always
            // closed once opened.
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return null
    }

    @JvmStatic
    fun isWifiConnected(ctx: Context): Boolean {
        var isWifi = false
        try {
            val connectMgr = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // From API 23, Wi-Fi counts only when the active network is both validated and on the
            // Wi-Fi transport. Earlier levels use the older connected check plus TYPE_WIFI.
            if (Build.VERSION.SDK_INT >= 23) {
                val network = connectMgr.activeNetwork
                val networkCapabilities = connectMgr.getNetworkCapabilities(network)
                networkCapabilities?.run {
                    if (hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        isWifi = true
                    }
                }
            } else {
                // A null active network info throws inside the try, and the result stays false.
                val networkInfo = connectMgr.activeNetworkInfo
                if (networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    isWifi = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isWifi
    }

    @JvmStatic
    @Synchronized
    fun isNetworkAvailable(context: Context?): Boolean {
        if (null == context) {
            return false
        }

        try {
            val connectMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val curNetInfo = connectMgr.activeNetworkInfo
            return curNetInfo != null && curNetInfo.isAvailable && curNetInfo.isConnected
        } catch (e: Exception) {
            e.printStackTrace()

        }

        return false
    }

    fun getDeviceId(ctx: Context): String {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var deviceId: String? = null
        try {
            deviceId = tm.deviceId
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A null id or any failure reading it ends as an empty string, so callers never receive
        // null.
        if (deviceId == null) {
            deviceId = ""
        }
        return deviceId
    }

    fun getCpuAbi(): String {
        var cpuInfo = Build.CPU_ABI
        cpuInfo = if (cpuInfo == null) {
            ""
        } else {
            if (cpuInfo.trim { it <= ' ' }.isEmpty()) "" else cpuInfo
        }
        try {
            // CPU_ABI2 is read by reflection and appended when it is present and not blank:
            // CPU_ABI armeabi-v7a with CPU_ABI2 armeabi gives armeabi-v7a,armeabi. A reflection
            // failure keeps only the first value.
            val a2f = Build::class.java.getField("CPU_ABI2")
            val cpuInfo2 = a2f.get(null).toString()
            val abi2 = if (cpuInfo2 != null && cpuInfo2.trim { it <= ' ' }.isEmpty()) {
                null
            } else {
                cpuInfo2
            }
            if (abi2 != null) {
                cpuInfo += ",$abi2"
            }
        } catch (ignore: Exception) {
        }

        return cpuInfo
    }

    fun isExternalStorageAvailable(): Boolean {
        // Requires both the mounted state and the existence of the /mnt/sdcard path.
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() && File("/mnt/sdcard/").exists()
    }

    fun getInternalAvailableSize(): Long {
        var blockSize: Long = 0
        var availableBlocks = 0
        try {
            val root = Environment.getDataDirectory()
            val sf = StatFs(root.path)

            blockSize = sf.blockSize.toLong()
            availableBlocks = sf.availableBlocks
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }

        // availableBlocks is an Int but blockSize is a Long, so the product is computed as a Long.
        // For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes without overflow.
        // The -1 above marks a StatFs failure.
        return availableBlocks * blockSize
    }

    fun getExternalAvailableSize(): Long {
        // A result of -1 means external storage is unavailable, which keeps it distinct from zero
        // free bytes.
        var availableCount: Long = -1
        if (isExternalStorageAvailable()) {
            val path = Environment.getExternalStorageDirectory()
            val sf = StatFs(path.path)
            val size = sf.blockSize.toLong()
            val availableBlocks = sf.availableBlocks.toLong()
            availableCount = availableBlocks * size
        }
        return availableCount
    }

    fun getDeviceSummary(ctx: Context): String {
        var dInfo: String
        try {
            // An exception from any helper in this block discards the whole text, so the method
            // returns an empty string rather than a partial summary.
            val sysMO = SystemMemoryOperator.getInstance(ctx)

            dInfo = "\nPhone=" + getModel() + ",\n"
            dInfo += "CPU=" + getCpuAbi() + ",\n"

            dInfo += "Resolution=" + DisplayUtil.getScreenWidth(ctx) + "x" + DisplayUtil.getScreenHeight(ctx) + ",\n"
            dInfo += "Density=" + DisplayUtil.getDensity(ctx) + ",\n"

            dInfo += "FirmwareVersion=" + getFirmwareVersion() + ",\n"
            dInfo += "TotalMemorySize=" + sysMO.getTotalMemory() + "MB,\n"
            dInfo += "AvailMemorySize=" + sysMO.getAvailableMemory() + "MB,\n"
            dInfo += "AvailableExternalMemorySize=" + FileUtils.formatFileSize(getExternalAvailableSize(), 3) + ",\n"
            dInfo += "AvailableInternalMemorySize=" + FileUtils.formatFileSize(getInternalAvailableSize(), 3) + ",\n"
            dInfo += "VersionCode=" + getVersionCode(ctx) + ",\n"
        } catch (e: Exception) {
            dInfo = ""
        }

        return dInfo
    }

    @JvmStatic
    fun isHuawei(): Boolean {
        try {
            // Both strings are lowercased with the default locale and matched as substrings, and
            // any exception is reported as false.
            return getModel().lowercase(Locale.getDefault()).contains("huawei") || getManufacturer().lowercase(Locale.getDefault()).contains("huawei")
        } catch (e: Exception) {
            return false
        }

    }

    @JvmStatic
    fun isVivo(): Boolean {
        try {
            // Unlike the substring checks, BBK must equal the whole manufacturer name, though case
            // is ignored.
            return getModel().lowercase(Locale.getDefault()).contains("vivo") || getManufacturer().lowercase(Locale.getDefault()).contains("vivo")
                    || getManufacturer().equals("BBK", ignoreCase = true)
        } catch (e: Exception) {
            return false
        }

    }

    @JvmStatic
    fun isOppo(): Boolean {
        try {
            return getModel().lowercase(Locale.getDefault()).contains("oppo") || getManufacturer().lowercase(Locale.getDefault()).contains("oppo")
        } catch (e: Exception) {
            return false
        }

    }

}
