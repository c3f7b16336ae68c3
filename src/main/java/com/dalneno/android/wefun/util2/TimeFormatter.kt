/*
 * Converts raw numbers into display text: timestamps become relative dates, counts are shortened
 * to units of ten thousand with a W suffix, milliseconds become clock strings, and future
 * timestamps become hour-and-minute countdowns. Each method builds its formatters anew on every
 * call.
 */
package com.dalneno.android.wefun.util2

import android.content.Context
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.util.DateUtils
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date

object TimeFormatter {
  fun formatRelativeTime(context: Context, time: Long): String {
    //当天
    val today = DateUtils.getDayBegin()
    val todayEnd = DateUtils.getDayEnd()
    // Both bounds are inclusive, so a time equal to the day's end still counts as today.
    if (time in today.time..todayEnd.time) {
      return context.getString(R.string.time_today_format, SimpleDateFormat("HH:mm").format(Date(time)))
    }

    //昨天
    val yesterday = DateUtils.getBeginDayOfYesterday()
    val yesterDayEnd = DateUtils.getEndDayOfYesterDay()
    if (time in yesterday.time..yesterDayEnd.time) {
      return context.getString(R.string.time_yesterday_format, SimpleDateFormat("HH:mm").format(Date(time)))
    }

    //当年
    return when {
      // Only the year text is compared, so any date from an earlier year falls through to the full
      // date.
      isSameFormatted(time, "yyyy") -> SimpleDateFormat("MM/dd").format(Date(time))
      else -> SimpleDateFormat("yyyy/MM/dd").format(Date(time))
    }
  }

  /**
   * 按给定格式格式化后是否与当前时间相同
   */
  private fun isSameFormatted(time: Long, pattern: String): Boolean {
    val targetTime = Date(time)
    val targetFormat = SimpleDateFormat(pattern)
    val todayStr = targetFormat.format(Date())
    val targetStr = targetFormat.format(targetTime)
    return todayStr == targetStr
  }

  /**
   * 格式化数量，显示 10000 为单位
   */
  fun formatCountShort(count: Int): String {
    return when {
      count < 10000 -> count.toString()
      else -> {
        // For 123456, the quotient 12.3456 is rounded to at most two decimals, giving 12.35W.
        val formatter = DecimalFormat("0.##")
        "${formatter.format(count / 10000.0)}W"
      }
    }
  }

  /**
   * 格式化播放数
   */
  fun formatPlayCount(context: Context, num: Int): String {
    return when {
      // Counts below 1000 return an empty string, so callers show nothing.
      num < 1000 -> ""
      num < 10000 -> context.getString(R.string.common_play_num, num.toString())
      else -> {
        val formatter = DecimalFormat("0.##")
        context.getString(R.string.common_play_num, "${formatter.format(num / 10000.0)}W")
      }
    }
  }

  /**
   * 格式化时长（毫秒）为 mm:ss，满一小时为 h:mm:ss
   */
  fun formatDuration(ms: Int): String {
    val seconds = ms / 1000
    val hours = seconds / 3600
    // For 3725000 ms: 3725 seconds, 1 hour, 2 minutes, 5 seconds, giving 1:02:05.
    return if (hours > 0) String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
    else String.format("%02d:%02d", seconds / 60, seconds % 60)
  }

  /**
   * 将时间戳转为倒计时显示
   */
  fun formatCountdown(context: Context, time: Long): String {
    val currentTime = System.currentTimeMillis()
    if (time <= currentTime) return ""

    val countTime = time - currentTime
    // For 5400000 ms left, hours is 1 and mins is 30; seconds are dropped, so under a minute left
    // gives an empty string.
    val hours = countTime / (1000 * 60 * 60)
    val mins = countTime / (1000 * 60) % 60

    var timeText = ""
    if (hours > 0) timeText += hours.toString() + context.getString(R.string.common_hour)
    if (mins > 0) timeText += mins.toString() + context.getString(R.string.common_minute)

    return timeText
  }
}
