package com.mirolin.shortdrama.viewmodels

import com.mirolin.shortdrama.utils.SettingsDataStore

// Helper function to load mute setting from DataStore
suspend fun loadMuteSetting(dataStore: SettingsDataStore, viewModel: BaseVideoPlayerViewModel) {
    try {
        // Observe mute setting changes
        dataStore.defaultMute.collect(MuteCollector(viewModel))
    } catch (e: Exception) {
        println("Error loading mute setting: ${e.message}")
    }
}
