package com.mirolin.shortdrama.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.viewmodels.VideoPlayerViewModel

/**
 * 视频页面清理 - 当离开页面时清理播放资源
 */
private class VideoPageCleanup(
    private val video: Video,
    private val viewModel: VideoPlayerViewModel
) : DisposableEffectResult {
    /**
     * Runs on dispose. The video is used only for the log line.
     */
    override fun dispose() {
        println("🎬 [Discover-Lifecycle] Cleaning up video ${video.id}")
        viewModel.cleanup()
    }
}
