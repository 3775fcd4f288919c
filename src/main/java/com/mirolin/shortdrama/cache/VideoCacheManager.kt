/*
 * Wraps the video cache's size query and clearing as suspend calls that run on the IO dispatcher
 * and delegate to VideoCacheProvider. Any exception is logged and replaced with a fallback of 0
 * bytes or false. A single instance is built lazily from the application context.
 */
package com.mirolin.shortdrama.cache

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Video Cache Manager
 *
 * Delegates to VideoCacheProvider for:
 * - Getting video cache size
 * - Clearing video cache
 */
class VideoCacheManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "VideoCacheManager"

        @Volatile
        private var instance: VideoCacheManager? = null

        fun getInstance(context: Context): VideoCacheManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check stops two threads both building one.
            return instance ?: synchronized(this) {
                instance ?: VideoCacheManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * 获取缓存大小
     */
    suspend fun getVideoCacheSize(): Long = withContext(Dispatchers.IO) {
        try {
            VideoCacheProvider.cacheSize(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting video cache size", e)
            // A failed size read also reports 0, so callers cannot tell it apart from an empty
            // cache.
            0L
        }
    }

    /**
     * 清理视频缓存
     */
    suspend fun clearVideoCache(): Boolean = withContext(Dispatchers.IO) {
        try {
            val cleared = VideoCacheProvider.clear(context)
            if (cleared) {
                Log.d(TAG, "Video cache cleared successfully")
            }
            // A false result from the provider is returned without being logged.
            cleared
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing video cache", e)
            false
        }
    }
}
