package com.mirolin.shortdrama.ui.screens

import androidx.compose.runtime.MutableState
import com.mirolin.shortdrama.cache.CacheManager

// Helper function to refresh cache size
suspend fun refreshCacheSize(cacheManager: CacheManager, cacheSize: MutableState<String>) {
    val newSize = cacheManager.getFormattedCacheSize()
    // Writing this state causes any UI reading cacheSize to show the new size.
    cacheSize.value = newSize
}
