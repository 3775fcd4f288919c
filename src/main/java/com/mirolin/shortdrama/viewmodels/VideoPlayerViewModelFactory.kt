/*
 * Builds a VideoPlayerViewModel for one Video and the Application, which ViewModelProvider cannot
 * pass to a constructor on its own.
 */
package com.mirolin.shortdrama.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirolin.shortdrama.models.Video

class VideoPlayerViewModelFactory(
    private val video: Video,
    private val application: Application
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any request for VideoPlayerViewModel or one of its supertypes gets a new instance. Every
        // other class throws.
        if (modelClass.isAssignableFrom(VideoPlayerViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return VideoPlayerViewModel(video, application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
