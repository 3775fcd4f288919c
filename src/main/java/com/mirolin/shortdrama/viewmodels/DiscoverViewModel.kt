/*
 * Maintains a growing list of recommended videos for a discover feed and exposes the videos, the
 * loading flag, the error and the page number as state flows. Constructing the view model starts
 * the first load. loadVideos fetches recommendations and either replaces or appends them, while
 * loadNextPage asks for videos after a cursor id. Both paths share afterId and hasMorePages, and
 * both return early while isLoading is true.
 */
package com.mirolin.shortdrama.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.services.VideoRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DiscoverViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Cursor holding the id of the last video received; it is null before the first non-empty
     * batch and again after a refresh.
     */
    private var afterId: Int? = null

    private val repository = VideoRepository.getInstance(application)

    private val _videos = MutableStateFlow<List<Video>>(emptyList())
    val videos: StateFlow<List<Video>> = _videos.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _currentPage = MutableStateFlow(1)
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()

    /**
     * Set to false by an empty batch; after that, loadNextPage makes no request until loadVideos
     * receives a non-empty result.
     */
    private var hasMorePages = true

    init {
        loadVideos()
    }

    fun loadVideos(refresh: Boolean = false) {
        // The flag is read here but set only inside the coroutine, so the guard covers loads that
        // have already started.
        if (_isLoading.value) return

        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            // Paging state is reset before the fetch, so a failed refresh leaves afterId null
            // while the old list stays visible.
            if (refresh) {
                _currentPage.value = 1
                hasMorePages = true
                afterId = null
            }

            repository.fetchRecommendedVideos()
                .onSuccess { newVideos ->
                    if (refresh) {
                        _videos.value = newVideos
                    } else {
                        // Appends without removing duplicates; for example, 10 existing videos
                        // plus 5 new ones gives 15.
                        _videos.value = _videos.value + newVideos
                    }

                    hasMorePages = newVideos.isNotEmpty()
                    if (newVideos.isNotEmpty()) {
                        // The id of the last item becomes the cursor passed to fetchNextVideos.
                        afterId = newVideos.last().id
                    }
                    _isLoading.value = false
                }
                .onFailure { exception ->
                    _error.value = exception.message ?: "加载失败"
                    _isLoading.value = false
                }
        }
    }

    fun loadNextPage() {
        if (!hasMorePages || _isLoading.value) return

        viewModelScope.launch {
            // Unlike loadVideos, this path does not clear the error, so an earlier message remains
            // until clearError or loadVideos runs.
            _isLoading.value = true

            repository.fetchNextVideos(afterId)
                .onSuccess { newVideos ->
                    if (newVideos.isNotEmpty()) {
                        _videos.value = _videos.value + newVideos
                        afterId = newVideos.last().id
                    } else {
                        // An empty page ends pagination and leaves the current list untouched.
                        hasMorePages = false
                    }
                    _isLoading.value = false
                }
                .onFailure { exception ->
                    _error.value = exception.message ?: "加载失败"
                    _isLoading.value = false
                }
        }
    }

    fun refresh() {
        // Replaces the list instead of appending to it, and restarts paging from a null cursor.
        loadVideos(refresh = true)
    }

    fun clearError() {
        _error.value = null
    }
}
