/*
 * Loads a video by id through VideoRepository and, once it arrives, hands it with the requested
 * episode and timestamp to VideoPlayerScreen. Until then it shows a white spinner on black; if the
 * fetch fails, it shows the failure message with a back button.
 */
package com.mirolin.shortdrama.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.services.VideoRepository

/**
 * 按视频 ID 加载视频后进入播放页面（供 video_player 路由使用）
 */
@Composable
fun DirectVideoPlayerScreen(
    videoId: Int,
    initialEpisode: Int,
    initialTimestamp: Long,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Both states are remembered per videoId, so a new id clears the old video and error instead
    // of briefly showing them.
    var video by remember(videoId) { mutableStateOf<Video?>(null) }
    var errorMessage by remember(videoId) { mutableStateOf<String?>(null) }

    // Keyed on videoId, so a change cancels the running fetch and starts a new one. On success the
    // screen keeps the result's video; on failure it keeps the exception message, or a fixed
    // fallback when the message is null.
    LaunchedEffect(videoId) {
        VideoRepository.getInstance(context).fetchVideoDetail(videoId)
            .onSuccess { video = it.video }
            .onFailure { errorMessage = it.message ?: "视频加载失败" }
    }

    val loadedVideo = video
    val message = errorMessage
    // A loaded video wins; the error shows only when no video has arrived, and otherwise the
    // spinner shows.
    when {
        loadedVideo != null -> VideoPlayerScreen(
            video = loadedVideo,
            initialEpisode = initialEpisode,
            initialTimestamp = initialTimestamp,
            onBack = onBack
        )
        message != null -> Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(message, color = Color.White)
            Button(onClick = onBack, content = DirectVideoPlayerScreenComposables.goBackButton)
        }
        else -> Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = Color.White)
        }
    }
}
