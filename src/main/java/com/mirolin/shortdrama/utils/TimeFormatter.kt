package com.mirolin.shortdrama.utils

import android.content.Context
import com.mirolin.shortdrama.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 日期时间格式化工具类
 * 用于格式化视频的发布时间和时长，支持 i18n 多语言
 */
object TimeFormatter {

    /**
     * 格式化发布时间为相对时间（如：几小时前、几天前）
     * @param context Context（用于获取字符串资源）
     * @param createdAt 创建时间字符串
     * @return 相对时间描述
     */
    fun formatTimeAgo(context: Context, createdAt: String): String {
        val date = parseDate(createdAt)
        if (date == null) {
            return context.getString(R.string.time_just_now)
        }

        val now = Date()
        val diffInMillis = now.time - date.time
        
        // Years and months are approximated as 365 and 30 days; e.g. 400 days gives 1 year, 45
        // days 1 month, 29 days 29 days.
        val years = TimeUnit.MILLISECONDS.toDays(diffInMillis) / 365
        val months = TimeUnit.MILLISECONDS.toDays(diffInMillis) / 30
        val days = TimeUnit.MILLISECONDS.toDays(diffInMillis)
        val hours = TimeUnit.MILLISECONDS.toHours(diffInMillis)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis)

        // The largest non-zero unit wins. A future date gives a negative difference, so every unit
        // is at most zero and just-now is shown.
        return when {
            // The Int count picks the plural form; the Long fills the format argument.
            years > 0 -> context.resources.getQuantityString(R.plurals.video_years_ago, years.toInt(), years)
            months > 0 -> context.resources.getQuantityString(R.plurals.video_months_ago, months.toInt(), months)
            days > 0 -> context.resources.getQuantityString(R.plurals.video_days_ago, days.toInt(), days)
            hours > 0 -> context.resources.getQuantityString(R.plurals.video_hours_ago, hours.toInt(), hours)
            minutes > 0 -> context.resources.getQuantityString(R.plurals.video_minutes_ago, minutes.toInt(), minutes)
            else -> context.getString(R.string.time_just_now)
        }
    }

    /**
     * 格式化视频时长（秒 -> 00:00:00、00:00 或 00）
     * @param context Context（用于获取字符串资源）
     * @param duration 时长（秒）
     * @return 格式化后的时长字符串
     */
    fun formatDuration(context: Context, duration: Int): String {
        if (duration <= 0) return context.getString(R.string.video_full_episode)
        
        // e.g. 3725 s gives "01:02:05", 125 s gives "02:05", 45 s gives "45".
        val hours = duration / 3600
        val minutes = (duration % 3600) / 60
        val seconds = duration % 60
        
        return if (hours > 0) {
            context.getString(R.string.video_duration_format_hms, String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds))
        } else if (minutes > 0) {
            context.getString(R.string.video_duration_format_ms, String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds))
        } else {
            context.getString(R.string.video_duration_format_s, String.format(Locale.getDefault(), "%02d", seconds))
        }
    }

    /**
     * 解析日期字符串
     */
    private fun parseDate(dateString: String): Date? {
        // Order matters: parse accepts a matching prefix, so date-only must follow the time
        // formats or the time is dropped. Ambiguous slash dates read month first; parsing is
        // strict, so a first number past 12 is read as the day. X reads a trailing "Z" as UTC.
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd",
            "MM/dd/yyyy",
            "dd/MM/yyyy"
        )
        
        for (format in formats) {
            try {
                val sdf = SimpleDateFormat(format, Locale.getDefault())
                sdf.isLenient = false
                return sdf.parse(dateString)
            } catch (e: Exception) {
                // 尝试下一个格式
                continue
            }
        }
        
        return null
    }
}
