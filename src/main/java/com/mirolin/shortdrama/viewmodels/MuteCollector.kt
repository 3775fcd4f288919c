package com.mirolin.shortdrama.viewmodels

import kotlinx.coroutines.flow.FlowCollector

// Flow collector for mute setting changes
internal class MuteCollector(
    private val viewModel: BaseVideoPlayerViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Read before overwriting, so a repeated mute does not save 0 as the restore volume.
        val wasMuted = viewModel._isMuted.value
        viewModel._isMuted.value = value
        // With no player, only the flag changes.
        viewModel._exoPlayer?.let { player ->
            if (value) {
                // Store current volume before muting
                if (!wasMuted) {
                    viewModel.volumeBeforeMute = player.volume
                }
                player.volume = 0f
            } else {
                // Restore volume from before mute
                player.volume = viewModel.volumeBeforeMute
            }
        }
    }
}
