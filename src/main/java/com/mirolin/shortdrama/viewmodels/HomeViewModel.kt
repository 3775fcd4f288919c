/*
 * Holds the home screen's state in one StateFlow of HomeUiState and updates it from
 * VideoRepository's home feed and search calls, each run in viewModelScope. Loading, refreshing,
 * retrying and picking a category all fetch the home list. A search swaps the shown videos for the
 * results and keeps a saved copy of the last non-search list, categories and category id so
 * clearSearch can restore them without another request. Each update writes a new copy of the
 * current state, so fields a call does not name stay as they were.
 */
package com.mirolin.shortdrama.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mirolin.shortdrama.services.VideoRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * The repository is shared through getInstance with the application context, not created per
     * view model.
     */
    private val repository = VideoRepository.getInstance(application)
    
    /**
     * The only writable state; the public read-only view below is what observers collect.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    
    init {
        // The first load passes no category id, so the repository picks the default and the
        // reply's currentCategoryId fills selectedCategoryId.
        loadVideos()
    }
    
    /**
     * A null categoryId is passed straight to fetchHomeVideos; the category actually shown is
     * taken from the reply, not from this argument.
     */
    fun loadVideos(categoryId: Int? = null) {
        viewModelScope.launch {
            // Clearing the old error before the request means a failed earlier load does not stay
            // visible while this one runs.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                error = null
            )
            
            // Both success branches set the list, categories, category and total. Only the
            // non-search branch also overwrites the lastNonSearch fields, so a saved snapshot
            // survives a load that finishes during a search.
            repository.fetchHomeVideos(categoryId)
                .onSuccess { response ->
                    if (_uiState.value.isSearching) {
                        // If currently searching, don't overwrite the saved non-search state
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            videos = response.lastOnlineUpdateList,
                            categories = response.categories,
                            selectedCategoryId = response.currentCategoryId,
                            totalOnlineVideo = response.totalOnlineVideo
                        )
                    } else {
                        // Normal loading, update everything and save as last non-search state
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            videos = response.lastOnlineUpdateList,
                            categories = response.categories,
                            selectedCategoryId = response.currentCategoryId,
                            totalOnlineVideo = response.totalOnlineVideo,
                            lastNonSearchVideos = response.lastOnlineUpdateList,
                            lastNonSearchCategories = response.categories,
                            lastNonSearchCategoryId = response.currentCategoryId
                        )
                    }
                }
                .onFailure { exception ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = exception.message ?: "Failed to load videos"
                    )
                }
        }
    }
    
    fun selectCategory(categoryId: Int?) {
        loadVideos(categoryId)
    }
    
    fun retry() {
        // After a successful search selectedCategoryId is null, so a retry then loads with no
        // category.
        loadVideos(_uiState.value.selectedCategoryId)
    }
    
    fun updateSearchQuery(query: String) {
        // Stores the typed text only; no request is made until search is called.
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }
    
    fun search(query: String) {
        // A blank or whitespace-only query reloads the home list for the current category instead
        // of searching.
        if (query.isBlank()) {
            loadVideos(_uiState.value.selectedCategoryId)
            return
        }
        
        viewModelScope.launch {
            // 保存当前非搜索状态（首次搜索时）
            if (_uiState.value.lastNonSearchVideos.isEmpty()) {
                _uiState.value = _uiState.value.copy(
                    lastNonSearchVideos = _uiState.value.videos,
                    lastNonSearchCategories = _uiState.value.categories,
                    lastNonSearchCategoryId = _uiState.value.selectedCategoryId
                )
            }
            
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                error = null,
                searchQuery = query,
                isSearching = true
            )
            
            // Success keeps the current categories but sets the category id to null. Failure turns
            // isSearching off while the shown videos are left unchanged.
            repository.searchVideos(query)
                .onSuccess { response ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        videos = response.onLineResultList,
                        selectedCategoryId = null,
                        isSearching = true
                    )
                }
                .onFailure { exception ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = exception.message ?: "Search failed",
                        isSearching = false
                    )
                }
        }
    }
    
    fun clearSearch() {
        val currentState = _uiState.value
        // 如果有保存的上一个非搜索状态，立即恢复
        if (currentState.lastNonSearchVideos.isNotEmpty()) {
            _uiState.value = currentState.copy(
                error = null,
                videos = currentState.lastNonSearchVideos,
                categories = currentState.lastNonSearchCategories,
                selectedCategoryId = currentState.lastNonSearchCategoryId,
                searchQuery = "",
                isSearching = false
            )
        } else {
            // 如果没有缓存数据，才重新加载
            _uiState.value = currentState.copy(
                searchQuery = "",
                isSearching = false
            )
            // Uses the category captured before the copy above, which is null if a search had
            // cleared it.
            loadVideos(currentState.selectedCategoryId)
        }
    }
    
    fun refresh() {
        viewModelScope.launch {
            // Sets isRefreshing rather than isLoading, so a refresh and a normal load stay apart
            // in the state.
            _uiState.value = _uiState.value.copy(
                isRefreshing = true,
                error = null
            )
            
            // The category id is read when the request starts, after the flag update, so a refresh
            // during a search fetches with the null id set by the search.
            repository.fetchHomeVideos(_uiState.value.selectedCategoryId)
                .onSuccess { response ->
                    if (_uiState.value.isSearching) {
                        // If currently searching, don't overwrite the saved non-search state
                        _uiState.value = _uiState.value.copy(
                            isRefreshing = false,
                            videos = response.lastOnlineUpdateList,
                            categories = response.categories,
                            selectedCategoryId = response.currentCategoryId,
                            totalOnlineVideo = response.totalOnlineVideo
                        )
                    } else {
                        // Normal refresh, update everything and save as last non-search state
                        _uiState.value = _uiState.value.copy(
                            isRefreshing = false,
                            videos = response.lastOnlineUpdateList,
                            categories = response.categories,
                            selectedCategoryId = response.currentCategoryId,
                            totalOnlineVideo = response.totalOnlineVideo,
                            lastNonSearchVideos = response.lastOnlineUpdateList,
                            lastNonSearchCategories = response.categories,
                            lastNonSearchCategoryId = response.currentCategoryId
                        )
                    }
                }
                .onFailure { exception ->
                    _uiState.value = _uiState.value.copy(
                        isRefreshing = false,
                        error = exception.message ?: "Failed to refresh videos"
                    )
                }
        }
    }
}
