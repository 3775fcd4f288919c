/*
 * Immutable snapshot of the home screen, whose defaults describe an idle, empty screen. The
 * lastNonSearch fields keep the videos, categories and selected category from before a search so
 * they can be restored afterwards.
 */
package com.mirolin.shortdrama.viewmodels

import com.mirolin.shortdrama.models.Category
import com.mirolin.shortdrama.models.Video

data class HomeUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val videos: List<Video> = emptyList(),
    val categories: List<Category> = emptyList(),
    val selectedCategoryId: Int? = null,
    val totalOnlineVideo: Int = 0,
    val searchQuery: String = "",
    val isSearching: Boolean = false,
    // Cache for search restoration
    val lastNonSearchVideos: List<Video> = emptyList(),
    val lastNonSearchCategories: List<Category> = emptyList(),
    val lastNonSearchCategoryId: Int? = null
)
