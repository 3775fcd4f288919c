/*
 * Mirrors each emitted speed into the view model's state and, once a player exists, into that
 * player.
 */
package com.mirolin.shortdrama.viewmodels

import kotlinx.coroutines.flow.FlowCollector

// Flow collector for playback speed changes
internal class PlaybackSpeedCollector(
    private val viewModel: BaseVideoPlayerViewModel
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        viewModel._playbackSpeed.value = value
        viewModel._exoPlayer?.setPlaybackSpeed(value)
    }
}
