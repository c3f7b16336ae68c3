/*
 * Converts between "yyyy-MM-dd" strings, epoch milliseconds and Dates, and gives the first and
 * last millisecond of today or yesterday in the default time zone.
 */
package com.dalneno.android.wefun.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * Returns 0 when the string can't be parsed, so 0 also serves as the failure value. Parsing
     * uses the default time zone and locale.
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
        val cal = Calendar.getInstance(Locale.CHINESE)
        cal.timeInMillis = millis
        return formatDate(cal.time, "yyyy-MM-dd")
    }

    fun formatDate(date: Date, pattern: String): String = SimpleDateFormat(pattern).format(date)

    /** Today at 00:00:00.000, in the default time zone. */
    fun getDayBegin(): Date = dayBounds(0, false)

    /** Today at 23:59:59.999. */
    fun getDayEnd(): Date = dayBounds(0, true)

    fun getBeginDayOfYesterday(): Date = dayBounds(-1, false)

    fun getEndDayOfYesterDay(): Date = dayBounds(-1, true)

    /**
     * Shifts today by dayOffset days, then sets the time fields; for example, -1 with end true
     * gives yesterday at 23:59:59.999.
     */
    private fun dayBounds(dayOffset: Int, end: Boolean): Date {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_MONTH, dayOffset)
        cal.set(Calendar.HOUR_OF_DAY, if (end) 23 else 0)
        cal.set(Calendar.MINUTE, if (end) 59 else 0)
        cal.set(Calendar.SECOND, if (end) 59 else 0)
        cal.set(Calendar.MILLISECOND, if (end) 999 else 0)
        return cal.time
    }
}
