/*
 * Keeps the app's watch history over a DAO that stores one row per composite id, where the work id
 * is the part before the last "_". Reads stream every row, keep only the newest row per work, map
 * it to UI items and sort them newest first. Writes refresh the timestamp, so the edited work
 * moves to the top of the next emission. Deleting removes every row of a work.
 */
package com.mirolin.shortdrama.repository

import android.content.Context
import com.mirolin.shortdrama.database.WatchHistoryDao
import com.mirolin.shortdrama.database.WatchHistoryDatabase
import com.mirolin.shortdrama.database.WatchHistoryEntity
import com.mirolin.shortdrama.ui.screens.WatchHistoryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 观看历史仓库
 */
class WatchHistoryRepository(private val watchHistoryDao: WatchHistoryDao) {

    
    /**
     * 获取所有观看历史（按作品ID分组，只保留每个作品最近的一条记录）
     */
    fun getWatchHistory(): Flow<List<WatchHistoryItem>> {
        // Example: rows "123_1" at t=5 and "123_2" at t=9 both group under "123", so only "123_2"
        // is emitted. An id without "_" groups under itself, and "123_4_5" groups under "123_4".
        return watchHistoryDao.getAllWatchHistory().map { entities ->
            entities
                .groupBy { entity ->
                    // 从复合ID中提取原始作品ID
                    entity.id.substringBeforeLast("_")
                }
                .mapNotNull { (_, entityList) ->
                    // 对于每个作品ID，返回最新的一条记录
                    entityList.maxByOrNull { it.timestamp }
                }
                .map { entity ->
                    WatchHistoryItem(
                        id = entity.id,
                        title = entity.title,
                        episode = entity.episode,
                        timestamp = entity.timestamp,
                        watchedDuration = entity.watchedDuration,
                        totalDuration = entity.totalDuration,
                        totalEpisodes = entity.totalEpisodes,
                        coverUrl = entity.coverUrl,
                        videoUrl = entity.videoUrl
                    )
                }
                .sortedByDescending { it.timestamp }
        }
    }
    
    /**
     * 添加或更新观看历史
     */
    suspend fun addOrUpdateWatchHistory(
        id: String,
        title: String,
        episode: Int,
        watchedDuration: Long,
        totalDuration: Long,
        totalEpisodes: Int = 1,
        coverUrl: String? = null,
        videoUrl: String? = null
    ) {
        val existingItem = watchHistoryDao.getWatchHistoryById(id)
        
        // An existing row keeps its stored title, episode, totalEpisodes, coverUrl and videoUrl.
        // Only the timestamp and the two durations take the new values.
        if (existingItem != null) {
            // 更新已存在的记录
            val updatedItem = existingItem.copy(
                timestamp = System.currentTimeMillis(),
                watchedDuration = watchedDuration,
                totalDuration = totalDuration
            )
            watchHistoryDao.updateWatchHistory(updatedItem)
        } else {
            // 插入新记录
            val newItem = WatchHistoryEntity(
                id = id,
                title = title,
                episode = episode,
                timestamp = System.currentTimeMillis(),
                watchedDuration = watchedDuration,
                totalDuration = totalDuration,
                totalEpisodes = totalEpisodes,
                coverUrl = coverUrl,
                videoUrl = videoUrl
            )
            watchHistoryDao.insertWatchHistory(newItem)
        }
    }
    
    /**
     * 更新观看进度
     */
    suspend fun updateWatchProgress(
        id: String,
        watchedDuration: Long,
        totalDuration: Long
    ) {
        // Unlike addOrUpdateWatchHistory, an unknown id is ignored and nothing is inserted.
        val existingItem = watchHistoryDao.getWatchHistoryById(id) ?: return
        val updatedItem = existingItem.copy(
            timestamp = System.currentTimeMillis(),
            watchedDuration = watchedDuration,
            totalDuration = totalDuration
        )
        watchHistoryDao.updateWatchHistory(updatedItem)
    }
    
    /**
     * 删除观看历史记录（删除该作品的所有记录）
     */
    suspend fun deleteWatchHistory(id: String) {
        // 从复合ID中提取原始作品ID，删除该作品的所有记录
        val originalId = id.substringBeforeLast("_")
        // Matching is done in memory over all stored ids, so a composite id such as "123_4" passed
        // in removes "123", "123_1", "123_4" and so on.
        val allIds = watchHistoryDao.getAllWatchHistoryIds()
        // The trailing "_" keeps "1234_5" from matching when the work id is "123"; an id without
        // "_" is its own work id and is deleted too.
        val idsToDelete = allIds.filter { it == originalId || it.startsWith("${originalId}_") }
        
        // Each id is removed by its own DAO call, not in a single statement.
        idsToDelete.forEach { watchHistoryDao.deleteWatchHistory(it) }
    }
    
    /**
     * 清空所有观看历史
     */
    suspend fun clearAllWatchHistory() {
        watchHistoryDao.clearAllWatchHistory()
    }
    
    /**
     * 获取观看历史数量
     */
    suspend fun getWatchHistoryCount(): Int {
        // This is the DAO's count, without the per-work grouping, so it can exceed the size of the
        // list from getWatchHistory.
        return watchHistoryDao.getWatchHistoryCount()
    }
    
    companion object {
        /**
         * Each call constructs a new repository around the DAO taken from
         * WatchHistoryDatabase.getInstance.
         */
        fun getInstance(context: Context): WatchHistoryRepository {
            val database = WatchHistoryDatabase.getInstance(context)
            return WatchHistoryRepository(database.watchHistoryDao())
        }
    }
}
