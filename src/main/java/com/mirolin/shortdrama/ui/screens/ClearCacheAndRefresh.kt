package com.mirolin.shortdrama.ui.screens

import androidx.compose.runtime.MutableState
import com.mirolin.shortdrama.analytics.AnalyticsManager
import com.mirolin.shortdrama.cache.CacheManager
import com.mirolin.shortdrama.cache.VideoCacheManager

// Helper function to clear cache and refresh
suspend fun clearCacheAndRefresh(
    cacheManager: CacheManager,
    videoCacheManager: VideoCacheManager,
    analyticsManager: AnalyticsManager,
    cacheSize: MutableState<String>,
    isClearingCache: MutableState<Boolean>
) {
    // Clear both caches
    cacheManager.clearAllCache()
    // Both caches are cleared before the size is read, so the size shown reflects the emptied
    // caches.
    videoCacheManager.clearVideoCache()
    
    // Refresh cache size
    cacheSize.value = cacheManager.getFormattedCacheSize()
    
    // Clear loading state
    isClearingCache.value = false
    
    // Logged only after both clears return.
    analyticsManager.logCategorySelect("清除缓存", "settings_clear_cache")
}
