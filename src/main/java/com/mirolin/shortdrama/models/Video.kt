/*
 * Video holds one short-drama record as read by Gson, and its helpers turn raw fields into display
 * values. The url field may hold a JSON array of URL groups; getVideoSources decodes it, and both
 * the episode count and hasMultipleEpisodes read the first group of that result. The tag field is
 * decoded into a list in the same way. The duration field becomes a clock string, createdAt
 * becomes a relative age, and the title and description pick a localized text or fall back to the
 * base one. Nothing is cached, so each call parses its field again.
 */
package com.mirolin.shortdrama.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 视频模型类
 */
data class Video(
    val id: Int,
    @SerializedName("video_id")
    val videoId: String? = null,
    val slug: String,
    val title: String,
    val description: String,
    val avatar: String? = null,
    val url: String,
    @SerializedName("category_id")
    val categoryId: Int,
    val duration: Int,                 // 时长(秒)
    val tag: String? = null,           // JSON格式标签
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String,
    @SerializedName("deleted_at")
    val deletedAt: String? = null,
    val metadata: String? = null,      // 元数据
    @SerializedName("title_zh_TW")
    val titleZhTW: String? = null,     // 繁体中文标题
    @SerializedName("description_zh_TW")
    val descriptionZhTW: String? = null, // 繁体中文描述
    @SerializedName("title_en")
    val titleEn: String? = null,       // 英文标题
    @SerializedName("description_en")
    val descriptionEn: String? = null, // 英文描述
    @SerializedName("ai_generated")
    val aiGenerated: Int? = null,      // AI生成标志
    val cid: Int? = null,
    val year: String? = null           // 年份
) {
    // 模拟数据
    companion object {
        /**
         * A single Gson instance is shared by every Video through the companion object, and it is
         * used only for reading.
         */
        private val gson = Gson()

        /**
         * This is a fixed sample record with one group in its url and a tag array of two entries.
         */
        val mock: Video = Video(
            id = 1,
            videoId = "test-001",
            slug = "test-video",
            title = "测试短剧",
            description = "这是一个测试短剧的描述",
            avatar = "https://via.placeholder.com/400x500",
            url = "https://test.com/video.m3u8",
            categoryId = 1,
            duration = 3600,
            tag = "[\"爱情\", \"都市\"]",
            createdAt = "2024-10-24T00:00:00Z",
            updatedAt = "2024-10-24T00:00:00Z",
            deletedAt = null,
            metadata = null,
            titleZhTW = "測試短劇",
            descriptionZhTW = "這是一個測試短劇的描述",
            titleEn = "Test Drama",
            descriptionEn = "This is a test drama description",
            aiGenerated = 0,
            cid = 1,
            year = "2024"
        )
    }

    /**
     * 将JSON字符串解析为视频源列表
     * 格式: [["url1", "url2"], ["url3", "url4"]]
     */
    fun getVideoSources(): List<List<String>> {
        return try {
            // Only a url that starts with "[" is treated as JSON, and any other value becomes one
            // group holding one URL.
            if (url.startsWith("[")) {
                val type = object : TypeToken<List<List<String>>>() {}.type
                // Gson returns null when the text is the JSON literal null, so that case falls
                // back to the single-URL list.
                gson.fromJson(url, type) ?: listOf(listOf(url))
            } else {
                // 如果不是JSON数组格式，将单个URL包装为嵌套列表
                listOf(listOf(url))
            }
        } catch (e: Exception) {
            // 解析失败，返回单个视频
            listOf(listOf(url))
        }
    }

    /**
     * 获取标签列表
     */
    fun getTags(): List<String> {
        return try {
            if (tag != null) {
                val type = object : TypeToken<List<String>>() {}.type
                // A null result and any parse failure both give an empty list, so callers never
                // receive null.
                gson.fromJson(tag, type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 格式化时长
     */
    fun getFormattedDuration(): String {
        // A value of zero or below shows a fixed label instead of a time.
        if (duration <= 0) return "完整版"

        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, which formats as
        // "01:02:05". A value of 125 has no hours and formats as "02:05".
        val hours = duration / 3600
        val minutes = (duration % 3600) / 60
        val seconds = duration % 60

        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * 计算上传时间（多久前）
     */
    fun getTimeAgo(): String {
        // An unparseable createdAt gives an empty string.
        val date = parseDate(createdAt) ?: return ""
        val currentDate = Date()
        val diffInMillis = currentDate.time - date.time

        val minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis)
        val hours = TimeUnit.MILLISECONDS.toHours(diffInMillis)
        val days = TimeUnit.MILLISECONDS.toDays(diffInMillis)
        // Months are counted as 30 days and years as 365 days. So 45 days reads as 1 month, and
        // 400 days reads as 1 year.
        val months = days / 30
        val years = days / 365

        // The largest nonzero unit wins. A createdAt in the future gives negative counts, so it
        // falls through to the last branch.
        return when {
            years > 0 -> "${years}年前"
            months > 0 -> "${months}个月前"
            days > 0 -> "${days}天前"
            hours > 0 -> "${hours}小时前"
            minutes > 0 -> "${minutes}分钟前"
            else -> "刚刚"
        }
    }

    /**
     * 解析日期字符串
     */
    private fun parseDate(dateString: String): Date? {
        // The patterns are tried in list order, and the first one that parses decides the Date.
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss"
        )

        for (format in formats) {
            try {
                val sdf = SimpleDateFormat(format, Locale.getDefault())
                // parse throws when the text does not match the pattern, and the catch below moves
                // on to the next pattern.
                return sdf.parse(dateString)
            } catch (e: Exception) {
                // 继续尝试下一个格式
            }
        }
        return null
    }

    /**
     * 根据语言获取标题
     */
    fun getDisplayTitle(language: String = "zh"): String {
        // Any language other than en or zh_TW returns the base title, as does an en or zh_TW
        // request whose localized field is null.
        return when (language) {
            "en" -> titleEn ?: title
            "zh_TW" -> titleZhTW ?: title
            "zh", "ko", "ja" -> title
            else -> title
        }
    }

    /**
     * 根据语言获取描述
     */
    fun getDisplayDescription(language: String = "zh"): String {
        return when (language) {
            "en" -> descriptionEn ?: description
            "zh_TW" -> descriptionZhTW ?: description
            "zh", "ko", "ja" -> description
            else -> description
        }
    }

    /**
     * 是否有多个选集
     * 判断标准：videoSources列表的第一个元素（主剧集）的数量 > 1
     */
    val hasMultipleEpisodes: Boolean
        get() {
            // The first group counts as the main episode list, so there are multiple episodes only
            // when it has two or more URLs.
            val sources = getVideoSources()
            return sources.isNotEmpty() && sources[0].size > 1
        }

    /**
     * 主选集数量
     * 返回videoSources列表的第一个元素的数量
     */
    fun getEpisodeCount(): Int {
        val sources = getVideoSources()
        // If the first group is empty, this returns 0.
        return if (sources.isNotEmpty()) sources[0].size else 0
    }

    /**
     * 获取格式化的发布时间（用于UI显示）
     */
    fun getFormattedPublishTime(): String {
        // This returns the same relative-age text that getTimeAgo produces.
        return getTimeAgo()
    }
}
