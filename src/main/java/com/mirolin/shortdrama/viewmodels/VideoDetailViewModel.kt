/*
 * Loads one video, picked by videoId, and up to ten recommendations from VideoRepository, and
 * exposes each through a read-only flow alongside loading and error flows. Both loads start in
 * init and again on retry. They run in separate coroutines, so either can finish first, and only
 * the detail load touches isLoading and error.
 */
package com.mirolin.shortdrama.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.services.VideoRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 视频详情 ViewModel
 */
class VideoDetailViewModel(
    private val videoId: Int,
    application: Application
) : AndroidViewModel(application) {
    
    private val repository = VideoRepository.getInstance(application)
    
    // 视频详情
    private val _video = MutableStateFlow<Video?>(null)
    val video: StateFlow<Video?> = _video.asStateFlow()
    
    // 推荐视频
    private val _recommendedVideos = MutableStateFlow<List<Video>>(emptyList())
    val recommendedVideos: StateFlow<List<Video>> = _recommendedVideos.asStateFlow()
    
    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // 错误信息
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    init {
        loadVideoDetail()
        loadRecommendedVideos()
    }
    
    /**
     * 加载视频详情
     */
    private fun loadVideoDetail() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            repository.fetchVideoDetail(videoId)
                .onSuccess { response ->
                    _video.value = response.video
                    // On failure, _video keeps its previous value, so after a failed retry an
                    // earlier video stays shown alongside the error.
                    _isLoading.value = false
                }
                .onFailure { e ->
                    _error.value = e.message ?: "加载失败"
                    _isLoading.value = false
                }
        }
    }
    
    /**
     * 加载推荐视频，失败时忽略
     */
    private fun loadRecommendedVideos() {
        // Failures are dropped and the old list is kept. On success, 25 results would leave only
        // the first 10.
        viewModelScope.launch {
            repository.fetchRecommendedVideos()
                .onSuccess { videos ->
                    _recommendedVideos.value = videos.take(10)
                }
        }
    }
    
    /**
     * 重试
     */
    fun retry() {
        // Calling this while a load is running starts a second one, and the flows end with
        // whichever finishes last.
        loadVideoDetail()
        loadRecommendedVideos()
    }
}
