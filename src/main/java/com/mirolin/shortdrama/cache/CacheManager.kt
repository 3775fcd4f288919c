package com.mirolin.shortdrama.cache

import android.content.Context
import android.util.Log
import androidx.media3.datasource.cache.ContentMetadata
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cache Manager - Manages image and video caching
 * Uses Coil for image caching
 *
 * Image cache: 100MB max, stored in cache/image_cache/
 * Video cache files: cache/video_cache/
 */
class CacheManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "CacheManager"
        private const val IMAGE_CACHE_DIR = "image_cache"
        private const val VIDEO_CACHE_DIR = "video_cache"
        private const val MAX_IMAGE_CACHE_SIZE = 100L * 1024 * 1024 // 100MB

        @Volatile
        private var instance: CacheManager? = null

        fun getInstance(context: Context): CacheManager {
            return instance ?: synchronized(this) {
                // Holds the application context, so the singleton never keeps an Activity alive.
                instance ?: CacheManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Coil ImageLoader with configured disk cache
     */
    val imageLoader: ImageLoader by lazy {
        // Built on first access, so clearAllCache creates the loader and its disk cache if nothing
        // has used them yet.
        ImageLoader.Builder(context)
            .diskCache {
                DiskCache.Builder()
                    .directory(File(context.cacheDir, IMAGE_CACHE_DIR))
                    .maxSizeBytes(MAX_IMAGE_CACHE_SIZE)
                    .build()
            }
            .memoryCache {
                MemoryCache.Builder(context).build()
            }
            .respectCacheHeaders(false)
            .networkCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .build()
    }

    /**
     * Get total size of the app cache directory
     */
    suspend fun getTotalCacheSize(): Long = withContext(Dispatchers.IO) {
        try {
            // Measures the whole cache directory, so files outside image_cache and video_cache are
            // counted too. Any error reads as 0, the same as an empty cache.
            getDirectorySize(context.cacheDir)
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating cache size", e)
            0L
        }
    }

    /**
     * Get formatted cache size string (e.g., "156.8MB")
     */
    suspend fun getFormattedCacheSize(): String = withContext(Dispatchers.IO) {
        val sizeBytes = getTotalCacheSize()
        formatFileSize(sizeBytes)
    }

    /**
     * Clear all caches (images + videos)
     */
    suspend fun clearAllCache(): Boolean = withContext(Dispatchers.IO) {
        // Each cache is cleared in its own try, so an image failure still lets the video clear
        // run. The result is true only if both succeed.
        try {
            // Clear image cache using Coil
            val imageCleared = try {
                // If clearing the disk cache throws, the memory cache is left as it was.
                imageLoader.diskCache?.clear()
                imageLoader.memoryCache?.clear()
                Log.d(TAG, "Coil disk cache cleared")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error clearing Coil cache", e)
                false
            }

            // Clear video cache
            val videoCleared = try {
                val cleared = VideoCacheProvider.clear(context)
                if (cleared) {
                    Log.d(TAG, "Video cache cleared")
                }
                cleared
            } catch (e: Exception) {
                Log.e(TAG, "Error clearing video cache", e)
                false
            }

            imageCleared && videoCleared
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing all caches", e)
            false
        }
    }

    /**
     * Get image cache file
     */
    fun getImageCacheFile(url: String): File? {
        return try {
            // The image loader's disk cache names its entries itself, so the file is looked up
            // through it by URL. Null when the image is not cached.
            imageLoader.diskCache?.openSnapshot(url)?.use { it.data.toFile() }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting image cache file", e)
            null
        }
    }

    /**
     * Get video cache file
     */
    fun getVideoCacheFile(url: String): File {
        val hash = md5(url)
        val cacheDir = File(context.cacheDir, VIDEO_CACHE_DIR)
        // The directory is created as a side effect.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return File(cacheDir, hash)
    }

    /**
     * Check if video is cached
     */
    fun isVideoCached(url: String): Boolean {
        // The media cache keys its spans by URL and learns the length once the whole file is read.
        val cache = VideoCacheProvider.getCache(context)
        val length = ContentMetadata.getContentLength(cache.getContentMetadata(url))
        return length > 0 && cache.isCached(url, 0, length)
    }

    /**
     * Calculate directory size recursively
     */
    private fun getDirectorySize(directory: File): Long {
        var size = 0L
        if (directory.exists()) {
            // Recurses into subdirectories; only regular files add to the total.
            directory.walkTopDown().forEach { file ->
                if (file.isFile) {
                    size += file.length()
                }
            }
        }
        return size
    }

    /**
     * Delete directory recursively
     */
    private fun deleteDirectory(directory: File): Boolean {
        if (directory.exists()) {
            return directory.deleteRecursively()
        }
        return true
    }

    /**
     * Format file size in human-readable format
     */
    private fun formatFileSize(sizeBytes: Long): String {
        return when {
            // Each unit is picked by integer division, so 1,048,575 bytes is 1023 KB by that test
            // and prints "1024.0KB". 1,536 prints "1.5KB". Locale.ROOT keeps '.' as the decimal
            // point.
            sizeBytes < 1024 -> "${sizeBytes}B"
            sizeBytes / 1024 < 1024 -> {
                val kb = sizeBytes / 1024.0
                String.format(Locale.ROOT, "%.1fKB", kb)
            }
            sizeBytes / (1024 * 1024) < 1024 -> {
                val mb = sizeBytes / (1024.0 * 1024.0)
                String.format(Locale.ROOT, "%.1fMB", mb)
            }
            else -> {
                val gb = sizeBytes / (1024.0 * 1024.0 * 1024.0)
                String.format(Locale.ROOT, "%.1fGB", gb)
            }
        }
    }

    /**
     * MD5 hash for cache filename
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        // BigInteger drops leading zeros, so padStart restores the full 32 hex digits. The URL is
        // hashed as UTF-8.
        return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
    }
}
