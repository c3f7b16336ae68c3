package com.dalneno.android.wefun.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * Parses in the default time zone. Text that does not match yyyy-MM-dd yields 0 instead of an
     * exception, since the error is only printed.
     */
    fun parseToMillis(date: String): Long {
        var result: Long = 0
        try {
            val format1 = SimpleDateFormat("yyyy-MM-dd")
            val date = format1.parse(date)
            result = date.time
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    fun formatMillis(millis: Long): String {
        // Only the calendar uses the Chinese locale. The formatter uses the default locale.
        val cal = Calendar.getInstance(Locale.CHINESE)
        cal.timeInMillis = millis
        return formatDate(cal.time, "yyyy-MM-dd")
    }

    fun formatDate(date: Date, pattern: String): String = SimpleDateFormat(pattern).format(date)
}
