/*
 * Hands out one shared on-disk media cache for video playback and lets callers measure or empty
 * it. getCache builds the SimpleCache on first use, and dataSourceFactory wraps it so players read
 * through the cache and fetch misses over HTTP. cacheSize and clear act on the live cache when it
 * exists and on the raw directory otherwise. Every method that touches the cache field locks on
 * this object.
 */
package com.mirolin.shortdrama.cache

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.database.StandaloneDatabaseProvider
import java.io.File

/** 视频缓存提供者
 * 内置轻量缓存，最大缓存大小 100MB，采用 LRU 策略。
 */
@UnstableApi
object VideoCacheProvider {

    private const val CACHE_DIR_NAME = "video_cache"
    /**
     * This is 104,857,600 bytes; once stored data grows past it, the least recently used content
     * is evicted.
     */
    private const val MAX_CACHE_BYTES = 100L * 1024L * 1024L  // 100MB

    /**
     * Stays null until getCache first runs, and is only written inside synchronized(this).
     */
    @Volatile
        private var cache: SimpleCache? = null

    /**
         * 获取带缓存的 DataSourceFactory
         */
    fun dataSourceFactory(context: Context): CacheDataSource.Factory {
        val appContext = context.applicationContext
        // This call creates the cache if needed. Network reads time out after 8 s, redirects
        // between http and https are followed, and after a cache error reads bypass the cache.
        return CacheDataSource.Factory()
            .setCache(getCache(appContext))
            .setUpstreamDataSourceFactory(
                DefaultHttpDataSource.Factory()
                    .setConnectTimeoutMs(8_000)
                    .setReadTimeoutMs(8_000)
                    .setAllowCrossProtocolRedirects(true)
            )
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /**
         * 获取当前缓存占用字节数
         */
    fun cacheSize(context: Context): Long {
        synchronized(this) {
            val c = cache
            if (c != null) return c.getCacheSpace()

            // 缓存尚未初始化，直接计算目录占用大小
            return cacheDir(context).walkTopDown()
                .filter(File::isFile)
                .map { it.length() }
                .sum()
        }
    }

    /**
         * 清空视频缓存
         * @return 是否成功
         */
    fun clear(context: Context): Boolean {
        synchronized(this) {
            return try {
                val c = cache
                if (c != null) {
                    // 移除当前 SimpleCache 中的所有缓存内容
                    val keys = c.keys.toList()
                    for (key in keys) {
                        c.removeResource(key)
                    }
                } else {
                    // 尚未初始化 SimpleCache 时，直接删除磁盘目录
                    cacheDir(context).deleteRecursively()
                }
                true
            } catch (e: Exception) {
                // Any failure gives false, even one partway through, and whatever was already
                // removed stays removed.
                false
            }
        }
    }

    internal fun getCache(context: Context): SimpleCache {
        synchronized(this) {
            if (cache == null) {
                cache = SimpleCache(
                    cacheDir(context),
                    LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
                    StandaloneDatabaseProvider(context.applicationContext)
                )
            }
            return cache!!
        }
    }

    private fun cacheDir(context: Context): File {
        return File(context.applicationContext.cacheDir, CACHE_DIR_NAME)
    }
}
