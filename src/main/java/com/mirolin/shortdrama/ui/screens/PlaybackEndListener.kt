/*
 * Player listener that opens the full player for this video when playback ends, but only if the
 * first episode is current.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.runtime.State
import androidx.media3.common.Player

import com.mirolin.shortdrama.models.Video

/**
 * 播放状态监听器
 * 监听播放结束事件，当第一集播放完毕时跳转到播放器页面
 */
internal class PlaybackEndListener(
    private val onNavigateToPlayer: (Int) -> Unit,
    private val video: Video,
    private val currentEpisodeIndex: State<Int>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            // 仅当当前播放的是第一集时才跳转
            if (currentEpisodeIndex.value == 0) {
                onNavigateToPlayer(video.id)
            }
        }
    }
}
