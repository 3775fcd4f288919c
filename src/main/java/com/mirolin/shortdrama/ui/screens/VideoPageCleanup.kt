/*
 * DisposableEffect result that, when the video page leaves composition, logs the video id to
 * stdout and then calls the view model's cleanup.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.viewmodels.DiscoverVideoPlayerViewModel

/**
 * 视频页面清理 - 当离开页面时清理播放资源
 */
internal class VideoPageCleanup(
    private val video: Video,
    private val viewModel: DiscoverVideoPlayerViewModel
) : DisposableEffectResult {
    override fun dispose() {
        println("🎬 [Discover-Lifecycle] Cleaning up video ${video.id}")
        viewModel.cleanup()
    }
}
