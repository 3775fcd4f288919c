/*
 * Draws one recommendation row as a RecommendedVideoCard; a click only passes the video id to
 * onVideoClick and logs nothing.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mirolin.shortdrama.models.Video

internal class VideoDetailItemContent(
    private val items: List<Any>,
    private val onVideoClick: (Int) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException unless the element is a Video.
        val video = items[index] as Video
        RecommendedVideoCard(
            video = video,
            onClick = { onVideoClick(video.id) }
        )
    }

}
