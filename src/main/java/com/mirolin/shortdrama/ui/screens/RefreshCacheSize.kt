package com.mirolin.shortdrama.ui.screens

import androidx.compose.runtime.MutableState
import com.mirolin.shortdrama.cache.CacheManager

// Helper function to refresh cache size
suspend fun refreshCacheSize(cacheManager: CacheManager, cacheSize: MutableState<String>) {
    // Writing this state causes any UI reading cacheSize to show the new size.
    cacheSize.value = cacheManager.getFormattedCacheSize()
}
