/*
 * Creates DiscoverVideoPlayerViewModel instances bound to a single Video, so that a
 * ViewModelProvider can pass in that constructor argument.
 */
package com.mirolin.shortdrama.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.mirolin.shortdrama.models.Video

class DiscoverVideoPlayerViewModelFactory(
    private val video: Video
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes such as ViewModel itself.
        if (modelClass.isAssignableFrom(DiscoverVideoPlayerViewModel::class.java)) {
            return DiscoverVideoPlayerViewModel(video) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
