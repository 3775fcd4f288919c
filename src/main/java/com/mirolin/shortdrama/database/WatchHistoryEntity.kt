/*
 * Holds one watch history row per video id. The timestamp sets list order in WatchHistoryDao, and
 * the defaults let callers omit durations, episode count and media URLs.
 */
package com.mirolin.shortdrama.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watch_history")
data class WatchHistoryEntity(
    @PrimaryKey val id: String,          // 视频唯一标识
    val title: String,                   // 视频标题
    val episode: Int,                    // 观看到的集数
    val timestamp: Long,                 // 最后观看时间戳（毫秒）
    val watchedDuration: Long = 0L,      // 已观看时长（毫秒）
    val totalDuration: Long = 0L,        // 总时长（毫秒）
    val totalEpisodes: Int = 1,          // 总集数
    val coverUrl: String? = null,        // 封面图URL（可选）
    val videoUrl: String? = null         // 视频播放URL（可选）
)
