/*
 * Room queries over the watch_history table; list reads return the newest timestamp first.
 */
package com.mirolin.shortdrama.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchHistoryDao {
    /**
     * The default conflict strategy aborts, so inserting an id that already exists throws; use
     * update for existing rows.
     */
    @Insert
    suspend fun insertWatchHistory(history: WatchHistoryEntity)

    @Update
    suspend fun updateWatchHistory(history: WatchHistoryEntity)

    @Query("DELETE FROM watch_history WHERE id = :id")
    suspend fun deleteWatchHistory(id: String)

    /**
     * The Flow emits again whenever the table changes.
     */
    @Query("SELECT * FROM watch_history ORDER BY timestamp DESC")
    fun getAllWatchHistory(): Flow<List<WatchHistoryEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM watch_history WHERE id = :id")
    suspend fun getWatchHistoryById(id: String): WatchHistoryEntity?

    @Query("SELECT COUNT(*) FROM watch_history")
    suspend fun getWatchHistoryCount(): Int

    @Query("DELETE FROM watch_history")
    suspend fun clearAllWatchHistory()

    @Query("SELECT id FROM watch_history ORDER BY timestamp DESC")
    suspend fun getAllWatchHistoryIds(): List<String>
}
