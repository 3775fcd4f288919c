/*
 * Lets a ViewModelProvider build VideoDetailViewModel with a video id and application, and fails
 * with IllegalArgumentException for any unrelated class.
 */
package com.mirolin.shortdrama.viewmodels

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * VideoDetailViewModel 工厂类
 */
class VideoDetailViewModelFactory(
    private val videoId: Int,
    private val application: Application
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes such as ViewModel itself, so those requests get
        // a VideoDetailViewModel too.
        if (modelClass.isAssignableFrom(VideoDetailViewModel::class.java)) {
            return VideoDetailViewModel(videoId, application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
