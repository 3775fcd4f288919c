/*
 * Keeps one Room database per process for watch history, built lazily and closable so that a later
 * call rebuilds it.
 */
package com.mirolin.shortdrama.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * A version bump with no migration deletes stored history.
 */
@Database(entities = [WatchHistoryEntity::class], version = 2, exportSchema = false)
abstract class WatchHistoryDatabase : RoomDatabase() {
    abstract fun watchHistoryDao(): WatchHistoryDao

    companion object {
        @Volatile
        private var INSTANCE: WatchHistoryDatabase? = null

        fun getInstance(context: Context): WatchHistoryDatabase {
            // The second null check inside the lock stops two threads from building separate
            // instances.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    WatchHistoryDatabase::class.java,
                    "watch_history_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }

        fun clearInstance() {
            synchronized(this) {
                // DAOs taken from the closed instance must not be reused; the next getInstance
                // opens a fresh database.
                INSTANCE?.close()
                INSTANCE = null
            }
        }
    }
}
