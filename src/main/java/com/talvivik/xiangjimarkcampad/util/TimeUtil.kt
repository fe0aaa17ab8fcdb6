/*
 * Converts epoch-millisecond timestamps into local-time values, day and week bounds, and Chinese
 * display labels. Every conversion goes through timeOf, so all results use the device's current
 * default time zone. The formatters are built once at file level and shared by all calls.
 * Durations and plan ranges treat zero or negative input as "not set" and return placeholder text.
 */
package com.talvivik.xiangjimarkcampad.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

// 本地系统时区
private val zone: ZoneId get() = ZoneId.systemDefault()

private val CN = Locale.CHINA

/**
 * DateTimeFormatter is immutable and thread-safe, so these shared instances can be used from any
 * thread.
 */
private val HM = DateTimeFormatter.ofPattern("HH:mm", CN)
private val MD_HM = DateTimeFormatter.ofPattern("MM-dd HH:mm", CN)
private val YMD = DateTimeFormatter.ofPattern("yyyy-MM-dd", CN)
private val YMD_CN = DateTimeFormatter.ofPattern("M月d日", CN)
private val DT_FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", CN)

object TimeUtil {
    /** 把毫秒时间戳转成 LocalDateTime（本地时区） */
    fun timeOf(millis: Long): LocalDateTime =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDateTime()

    /** 输出 "HH:mm" */
    fun hm(millis: Long): String = timeOf(millis).format(HM)

    /** 输出 "MM-dd HH:mm" */
    fun mdHm(millis: Long): String = timeOf(millis).format(MD_HM)

    /** 输出 "M月d日" */
    fun ymdCn(millis: Long): String = timeOf(millis).format(YMD_CN)

    /** 输出 "yyyy-MM-dd" */
    fun ymd(millis: Long): String = timeOf(millis).format(YMD)

    /** 输出 "yyyy-MM-dd HH:mm:ss" */
    fun full(millis: Long): String = timeOf(millis).format(DT_FULL)

    /** 当天 00:00:00.000 （本地时区） */
    fun startOfDay(millis: Long): Long =
        timeOf(millis).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()

    /** 当天 23:59:59.999 */
    fun endOfDay(millis: Long): Long = startOfDay(millis) + 24L * 60 * 60 * 1000 - 1

    /** 今天 / 昨天 / M月d日 */
    fun dayLabel(millis: Long): String {
        // Only local dates are compared, so any time yesterday gives "昨天". Future dates and older
        // dates fall through to "M月d日".
        val d = timeOf(millis).toLocalDate()
        val today = LocalDate.now(zone)
        return when (d) {
            today -> "今天"
            today.minusDays(1) -> "昨天"
            else -> d.format(YMD_CN)
        }
    }

    /** 起点距今（天） */
    fun daysSince(millis: Long): Long {
        val start = timeOf(millis).toLocalDate()
        val today = LocalDate.now(zone)
        // The result is negative when millis is after today.
        return ChronoUnit.DAYS.between(start, today)
    }

    /** 人类可读的时长："1 小时 23 分" / "47 分钟" / "2 小时"，按分钟四舍五入 */
    fun duration(millis: Long): String {
        if (millis <= 0) return "—"
        // Rounds to the nearest minute, so under 30000 ms gives 0 and shows "<1 分钟". 89999 ms
        // is still 1, while 90000 ms gives 1.5, which rounds to 2.
        val totalMin = Math.round(millis / 60000.0)
        if (totalMin < 1) return "<1 分钟"
        if (totalMin < 60) return "$totalMin 分钟"
        // For example, 83 minutes gives h = 1 and m = 23, which shows as "1 小时 23 分".
        val h = totalMin / 60
        val m = totalMin % 60
        return when {
            m == 0L -> "$h 小时"
            else -> "$h 小时 $m 分"
        }
    }

    /** 短格式："23m" / "1h12m" */
    fun durationCompact(millis: Long): String {
        // Unlike duration, this truncates instead of rounding. For example, 59999 ms gives "0m"
        // and 4320000 ms gives "1h12m".
        if (millis <= 0) return "0h"
        val totalSec = millis / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        return when {
            h == 0L -> "${m}m"
            else -> "${h}h${m}m"
        }
    }

    /** 所在周的周一零点，默认相对当前时间 */
    fun startOfWeek(millis: Long = System.currentTimeMillis()): Long {
        val d = timeOf(millis).toLocalDate()
        // ISO 周一 = 1
        val mondayOffset = d.dayOfWeek.value - 1
        // ISO numbering makes Monday 1 and Sunday 7, so a Sunday steps back 6 days to the Monday
        // before it.
        return d.minusDays(mondayOffset.toLong()).atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /** 周几："周一"… */
    fun weekLabel(millis: Long): String {
        val d = timeOf(millis).toLocalDate()
        // dayOfWeek.value - 1 maps Monday to index 0 and Sunday to index 6.
        return arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[d.dayOfWeek.value - 1]
    }

    /** 起止两个时间是否落在不同的日期 */
    fun crossDay(startAt: Long, doneAt: Long): Boolean {
        // A non-positive timestamp counts as unset, so the pair never counts as crossing a day.
        if (startAt <= 0 || doneAt <= 0) return false
        return dateOf(startAt) != dateOf(doneAt)
    }

    /** 计划起止时间区间显示，未设返回占位 */
    fun planRange(start: Long, end: Long): String {
        if (start <= 0 || end <= 0) {
            // Only a set start gives "HH:mm 起". An end without a start, or neither set, gives the
            // placeholder.
            return if (start > 0) "${hm(start)} 起"
            else "未设定时间"
        }
        // Only times are shown, so a plan from 22:00 to 01:00 the next day shows as "22:00 -
        // 01:00" with no day marker.
        return "${hm(start)} - ${hm(end)}"
    }

    // crossDay compares these local dates, so the result depends on the device time zone.
    fun dateOf(millis: Long): LocalDate = timeOf(millis).toLocalDate()
}
