/*
 * Reads the stored speed and mute defaults once, pushes them into the view model and player, then
 * suspends following later speed changes.
 */
package com.mirolin.shortdrama.viewmodels

import com.mirolin.shortdrama.utils.SettingsDataStore
import kotlinx.coroutines.flow.first

// Helper function to load user preferences
suspend fun loadUserPreferences(dataStore: SettingsDataStore, viewModel: BaseVideoPlayerViewModel) {
    // If either first() read throws, nothing is applied and speed changes are not observed.
    try {
        val defaultSpeed = dataStore.defaultPlaybackSpeed.first()
        val isMutedDefault = dataStore.defaultMute.first()
        viewModel._playbackSpeed.value = defaultSpeed
        viewModel._isMuted.value = isMutedDefault
        // Runs only after both values are set, so the player receives speed and mute together.
        viewModel.applySettingsToPlayer()

        // Observe playback speed changes
        dataStore.defaultPlaybackSpeed.collect(PlaybackSpeedCollector(viewModel))
    } catch (e: Exception) {
        println("Error loading playback speed: ${e.message}")
    }
}
