/*
 * Full-screen-capable player page for one video. A view model created for the video owns the
 * player and exposes its state as flows, which the screen collects. The screen runs three effects:
 * a one-time setup that picks the start episode and seeks once the duration is known, pause on
 * leave, and fullscreen window handling. Buttons, the speed menu, volume and the episode strip
 * call view model methods directly. The slider keeps a local drag position and seeks only when the
 * drag ends.
 */
package com.mirolin.shortdrama.ui.screens.player

import android.app.Activity
import android.app.Application
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.mirolin.shortdrama.R
import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.ui.components.VolumeControl
import com.mirolin.shortdrama.utils.LanguageManager
import com.mirolin.shortdrama.viewmodels.VideoPlayerViewModel
import com.mirolin.shortdrama.viewmodels.VideoPlayerViewModelFactory
import kotlinx.coroutines.flow.first

// 可选倍速，与设置页一致
private val playbackSpeeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

/**
 * 视频播放页面：从指定分集与时间开始播放，提供播放控制、分集、倍速、音量与全屏
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun VideoPlayerScreen(
    video: Video,
    initialEpisode: Int = 0,
    initialTimestamp: Long = 0L,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The key includes the video id, so each video gets its own instance under this owner; the
    // factory runs only when that keyed instance does not exist yet.
    val viewModel: VideoPlayerViewModel = viewModel(
        key = "video_player_${video.id}",
        factory = VideoPlayerViewModelFactory(video, context.applicationContext as Application)
    )

    val languageManager = LanguageManager.getInstance(context)
    val currentLanguage by languageManager.currentLanguage.collectAsState()

    val player by viewModel.player.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val currentTime by viewModel.currentTime.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val isMuted by viewModel.isMuted.collectAsState()
    val volume by viewModel.volume.collectAsState()
    val playbackSpeed by viewModel.playbackSpeed.collectAsState()
    val networkSpeed by viewModel.networkSpeed.collectAsState()
    val currentEpisodeIndex by viewModel.currentEpisodeIndex.collectAsState()

    // Only fullscreen uses rememberSaveable and survives recreation; an open speed menu or an
    // unfinished drag is dropped.
    var isFullscreen by rememberSaveable { mutableStateOf(false) }
    var showSpeedMenu by remember { mutableStateOf(false) }
    // 拖动中的进度（秒），松手后才跳转
    var seekPosition by remember { mutableStateOf<Float?>(null) }

    // 初始化播放器，选中初始分集，待时长可用后跳转到初始时间；已初始化（如配置变更后）则跳过
    LaunchedEffect(viewModel) {
        // The view model outlives recreation, so when the effect runs again on an already set-up
        // player, it returns without re-initializing, re-selecting the episode or seeking again.
        if (viewModel.player.value != null) return@LaunchedEffect
        viewModel.initialize(context)
        // Index 0 starts playback directly with play(); any later index goes through selectEpisode
        // instead.
        if (initialEpisode > 0) viewModel.selectEpisode(initialEpisode) else viewModel.play()
        if (initialTimestamp > 0) {
            // first suspends until duration turns positive, so the seek waits for the media to
            // report its length. If it never does, the effect stays suspended until it leaves
            // composition.
            viewModel.duration.first { it > 0 }
            // The Long timestamp is passed as seconds in a Double, the same unit the slider seeks
            // with; for example, 90 seeks to 90.0.
            viewModel.seekTo(initialTimestamp.toDouble())
        }
    }

    // 离开页面时暂停播放
    DisposableEffect(viewModel) { PlayerPauseEffect(viewModel) }

    // 全屏：隐藏系统栏并保持屏幕常亮，退出或离开时恢复
    val window = (context as? Activity)?.window
    // Keyed on isFullscreen, so each toggle disposes the previous run. When not fullscreen, null
    // is passed, so nothing is handed over for that run.
    DisposableEffect(isFullscreen) {
        if (isFullscreen && window != null) {
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            // With this behavior, hidden bars can be swiped back temporarily while fullscreen
            // stays on.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        FullscreenRestoreEffect(if (isFullscreen) window else null)
    }

    // White content color makes icons and texts without an explicit color readable on the black
    // background.
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // 顶部：关闭与标题
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = VideoPlayerScreenComposables.closeIcon)
                Text(
                    text = video.getDisplayTitle(currentLanguage),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // 视频画面、加载、错误与音量
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // update re-attaches the view whenever the player flow emits a new player;
                // onRelease detaches it so the released view no longer references the player.
                AndroidView(
                    factory = { PlayerView(it).apply { useController = false } },
                    update = { it.player = player },
                    onRelease = { it.player = null },
                    modifier = Modifier.fillMaxSize()
                )
                val errorMessage = error
                // An error takes precedence over the loading indicator.
                if (errorMessage != null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(errorMessage)
                        Button(onClick = viewModel::reload, content = VideoPlayerScreenComposables.retryButton)
                    }
                } else if (isLoading) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color.White)
                        // networkSpeed is divided by 1024 to display it in KB/s.
                        Text("${networkSpeed / 1024} KB/s", style = MaterialTheme.typography.bodySmall)
                    }
                }
                VolumeControl(
                    volume = volume,
                    isMuted = isMuted,
                    onVolumeChange = viewModel::setVolume,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 8.dp)
                        .height(200.dp)
                )
            }

            // 进度条与时间
            Slider(
                value = seekPosition ?: currentTime.toFloat(),
                onValueChange = { seekPosition = it },
                onValueChangeFinished = {
                    seekPosition?.let { viewModel.seekTo(it.toDouble()) }
                    seekPosition = null
                },
                valueRange = 0f..duration.toFloat().coerceAtLeast(1f),
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            // While dragging, both the slider and this text show seekPosition. On release, a
            // single seekTo is sent and seekPosition returns to null, so both follow currentTime
            // again. The slider range's upper bound is at least 1, so it never collapses to 0..0
            // before the duration is known.
            Text(
                text = "${formatTime(seekPosition?.toDouble() ?: currentTime)} / ${formatTime(duration)}",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp)
            )

            // 控制按钮：上一集、播放/暂停、下一集、倍速、静音、全屏
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Disabled at index 0, the first episode.
                IconButton(onClick = viewModel::goToPreviousEpisode, enabled = currentEpisodeIndex > 0) {
                    Icon(Icons.Default.SkipPrevious, contentDescription = "上一集")
                }
                IconButton(onClick = viewModel::togglePlayPause) {
                    if (isPlaying) {
                        Icon(Icons.Default.Pause, contentDescription = "暂停")
                    } else {
                        Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.player_play))
                    }
                }
                // Enabled only while another episode follows; with 10 episodes, index 9 disables
                // it.
                IconButton(
                    onClick = viewModel::goToNextEpisode,
                    enabled = currentEpisodeIndex + 1 < viewModel.getEpisodeCount()
                ) {
                    Icon(Icons.Default.SkipNext, contentDescription = "下一集")
                }
                Box {
                    TextButton(onClick = { showSpeedMenu = true }) {
                        // The current speed is shown as its float value, such as "1.0x".
                        Text("${playbackSpeed}x", color = Color.White)
                    }
                    DropdownMenu(expanded = showSpeedMenu, onDismissRequest = { showSpeedMenu = false }) {
                        playbackSpeeds.forEach { speed ->
                            DropdownMenuItem(
                                text = { Text("${speed}x") },
                                onClick = {
                                    viewModel.setPlaybackSpeed(speed)
                                    showSpeedMenu = false
                                }
                            )
                        }
                    }
                }
                IconButton(onClick = viewModel::toggleMute) {
                    if (isMuted) {
                        Icon(Icons.Default.VolumeOff, contentDescription = "取消静音")
                    } else {
                        Icon(Icons.Default.VolumeUp, contentDescription = "静音")
                    }
                }
                // Flipping this state re-runs the fullscreen effect above.
                IconButton(onClick = { isFullscreen = !isFullscreen }) {
                    Icon(
                        if (isFullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                        contentDescription = stringResource(R.string.player_fullscreen)
                    )
                }
            }

            // 分集列表
            if (viewModel.hasMultipleEpisodes) {
                // The episode strip scrolls horizontally, so long series stay on one line.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip per zero-based index, labelled one-based: index 0 reads 第1集.
                    // Tapping passes the zero-based index to selectEpisode.
                    repeat(viewModel.getEpisodeCount()) { index ->
                        val selected = index == currentEpisodeIndex
                        Text(
                            text = "第${index + 1}集",
                            color = if (selected) Color.Black else Color.White,
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(if (selected) Color.White else Color.DarkGray)
                                .clickable { viewModel.selectEpisode(index) }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        )
                    }
                }
            }
        }
    }
}

// 秒 -> mm:ss
private fun formatTime(seconds: Double): String {
    // Negative values clamp to 0 and fractions are dropped, so 125.7 gives "02:05". Minutes are
    // not capped at 59, so 6000 seconds gives "100:00".
    val total = seconds.toLong().coerceAtLeast(0L)
    return String.format("%02d:%02d", total / 60, total % 60)
}
