/*
 * Pauses the shared player view model when the owning disposable effect ends, so playback stops
 * once the screen leaves composition.
 */
package com.mirolin.shortdrama.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import com.mirolin.shortdrama.viewmodels.VideoPlayerViewModel

/**
 * DisposableEffectResult for pausing player on dispose.
 */
class PlayerPauseEffect(
    private val viewModel: VideoPlayerViewModel
) : DisposableEffectResult {
    override fun dispose() {
        println("🎬 [Lifecycle] VideoPlayerScreen disposing - pausing player")
        viewModel.pause()
    }
}
