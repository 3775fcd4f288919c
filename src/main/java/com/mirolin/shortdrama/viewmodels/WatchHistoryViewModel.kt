/*
 * Gives the UI the watch history from WatchHistoryRepository as a StateFlow, along with loading
 * and error flags. The watchHistory flow is shared while it has subscribers. If collecting it
 * fails, its catch sets the error, ends loading and emits an empty list. loadWatchHistory runs
 * from init and again from clearError, and it drives isLoading by waiting for the repository's
 * first emission. Delete, clear, add and progress updates each launch in viewModelScope, and only
 * delete and clear write failures to error.
 */
package com.mirolin.shortdrama.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mirolin.shortdrama.repository.WatchHistoryRepository
import com.mirolin.shortdrama.ui.screens.WatchHistoryItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class WatchHistoryViewModel(
    application: Application,
    private val repository: WatchHistoryRepository = WatchHistoryRepository.getInstance(application)
) : AndroidViewModel(application) {
    
    companion object {
        private const val TAG = "WatchHistoryViewModel"
    }
    
    // 加载状态
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // 错误状态
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    // 观看历史列表
    val watchHistory: StateFlow<List<WatchHistoryItem>> = repository.getWatchHistory()
        .catch { e ->
            Log.e(TAG, "Error loading watch history", e)
            _error.value = "加载观看历史失败: ${e.message}"
            _isLoading.value = false
            emit(emptyList())
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )
    
    /**
     * Must stay below the flow properties. viewModelScope runs the launch at once on the main
     * thread, so moving this block above them would touch _isLoading and _error before they are
     * initialized.
     */
    init {
        loadWatchHistory()
    }
    
    /**
     * 重置加载状态和错误信息
     */
    private fun loadWatchHistory() {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                // This only waits for the first list so it can turn loading off. The list itself
                // reaches the UI through watchHistory.
                repository.getWatchHistory().first()
                _isLoading.value = false
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing watch history", e)
                _error.value = "初始化失败: ${e.message}"
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 删除单条观看历史
     */
    fun deleteHistoryItem(itemId: String) {
        viewModelScope.launch {
            try {
                repository.deleteWatchHistory(itemId)
                // A successful delete also clears any message left by an earlier failure.
                _error.value = null
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting history item", e)
                _error.value = "删除失败: ${e.message}"
            }
        }
    }
    
    /**
     * 清空所有观看历史
     */
    fun clearWatchHistory() {
        viewModelScope.launch {
            try {
                repository.clearAllWatchHistory()
                _error.value = null
            } catch (e: Exception) {
                Log.e(TAG, "Error clearing watch history", e)
                _error.value = "清空失败: ${e.message}"
            }
        }
    }
    
    /**
     * 添加或更新观看历史
     */
    fun addOrUpdateWatchHistory(
        id: String,
        title: String,
        episode: Int,
        watchedDuration: Long = 0L,
        totalDuration: Long = 0L,
        totalEpisodes: Int = 1,
        coverUrl: String? = null,
        videoUrl: String? = null
    ) {
        viewModelScope.launch {
            // The default values (0 durations, 1 episode, null URLs) are passed through to the
            // repository unchanged.
            repository.addOrUpdateWatchHistory(
                id = id,
                title = title,
                episode = episode,
                watchedDuration = watchedDuration,
                totalDuration = totalDuration,
                totalEpisodes = totalEpisodes,
                coverUrl = coverUrl,
                videoUrl = videoUrl
            )
        }
    }
    
    /**
     * 更新观看进度
     */
    fun updateWatchProgress(
        id: String,
        watchedDuration: Long,
        totalDuration: Long
    ) {
        viewModelScope.launch {
            repository.updateWatchProgress(id, watchedDuration, totalDuration)
        }
    }
    
    /**
     * 获取观看历史数量
     */
    suspend fun getWatchHistoryCount(): Int {
        // This suspends and asks the repository directly instead of reading the cached
        // watchHistory list, so callers need a coroutine.
        return repository.getWatchHistoryCount()
    }
    
    /**
     * 重试加载
     */
    fun clearError() {
        // Clears the error, then reloads, which sets isLoading back to true until the first
        // emission arrives.
        _error.value = null
        loadWatchHistory()
    }
}
