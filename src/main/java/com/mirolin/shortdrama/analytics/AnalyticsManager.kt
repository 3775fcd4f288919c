package com.mirolin.shortdrama.analytics

import android.content.Context
import android.util.Log

/**
 * Analytics Manager
 *
 * 追踪的关键事件:
 * - 视频播放 (video_play)
 * - 视频完成 (video_complete)
 * - 搜索 (search)
 * - 分类点击 (category_select)
 * - 设置页面访问 (settings_access)
 * - 语言切换 (language_change)
 * - 缓存清理 (cache_clear)
 */
class AnalyticsManager private constructor() {

    /**
     * Log video play event
     */
    fun logVideoPlay(videoId: String, videoTitle: String, category: String) {
        // Events only go to logcat under the tag "Analytics"; nothing here sends or stores them.
        Log.d("Analytics", "video_play: [$videoId] $videoTitle ($category)")
    }

    /**
     * Log video complete event
     */
    fun logVideoComplete(videoId: String, videoTitle: String, category: String) {
        Log.d("Analytics", "video_complete: [$videoId] $videoTitle ($category)")
    }

    /**
     * Log search event
     */
    fun logSearch(query: String, resultCount: Int) {
        // The query is quoted so an empty query or stray spaces stay visible in the log.
        Log.d("Analytics", "search: \"$query\" ($resultCount results)")
    }

    /**
     * Log category selection
     */
    fun logCategorySelect(categoryName: String, categoryId: String) {
        Log.d("Analytics", "category_select: $categoryName [$categoryId]")
    }

    /**
     * Log settings page access
     */
    fun logSettingsAccess() {
        Log.d("Analytics", "settings_access")
    }

    /**
     * Log language change
     */
    fun logLanguageChange(fromLanguage: String, toLanguage: String) {
        Log.d("Analytics", "language_change: $fromLanguage -> $toLanguage")
    }

    /**
     * Log cache clear
     */
    fun logCacheClear(cacheSize: Long) {
        Log.d("Analytics", "cache_clear: $cacheSize bytes")
    }

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads reading it outside
         * the lock.
         */
        @Volatile
        private var instance: AnalyticsManager? = null

        /**
         * Get singleton instance of AnalyticsManager
         */
        fun getInstance(context: Context): AnalyticsManager {
            // Once set, the instance is returned without taking the lock.
            return instance ?: synchronized(this) {
                instance ?: AnalyticsManager().also { instance = it }
            }
        }
    }
}
