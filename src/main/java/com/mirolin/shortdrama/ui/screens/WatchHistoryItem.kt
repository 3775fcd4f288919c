/*
 * Immutable record of one watched episode, with progress durations defaulting to zero and total
 * episodes to one.
 */
package com.mirolin.shortdrama.ui.screens

data class WatchHistoryItem(
    val id: String,
    val title: String,
    val episode: Int,
    val timestamp: Long,
    val watchedDuration: Long = 0,
    val totalDuration: Long = 0,
    val totalEpisodes: Int = 1,
    val coverUrl: String? = null,
    val videoUrl: String? = null
)
