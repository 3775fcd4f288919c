/*
 * Creates WatchHistoryViewModel for ViewModelProvider. A caller may supply its own
 * WatchHistoryRepository, otherwise the shared instance from getInstance is used.
 */
package com.mirolin.shortdrama.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirolin.shortdrama.repository.WatchHistoryRepository

class WatchHistoryViewModelFactory(
    private val application: Application,
    private val repository: WatchHistoryRepository? = null
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only WatchHistoryViewModel or its supertypes are served, and any other class throws.
        if (modelClass.isAssignableFrom(WatchHistoryViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return WatchHistoryViewModel(
                application = application,
                repository = repository ?: WatchHistoryRepository.getInstance(application)
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
