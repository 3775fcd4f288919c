/*
 * Waits 300 ms, then reads the player's state once: ready clears the loading flag, while idle
 * clears it and also sets an error message.
 */
package com.mirolin.shortdrama.viewmodels

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

// Helper function to check if player is prepared
suspend fun checkPreparedPlayback(player: ExoPlayer, viewModel: BaseVideoPlayerViewModel) {
    delay(300)
    // Buffering or ended states match neither branch, so loading stays set and no error appears.
    if (player.playbackState == Player.STATE_READY) {
        viewModel._isLoading.value = false
        println("✅ Video preparation completed successfully")
    } else if (player.playbackState == Player.STATE_IDLE) {
        viewModel._isLoading.value = false
        viewModel._error.value = "视频准备失败"
        println("❌ Video preparation failed - player in IDLE state")
    }
}
