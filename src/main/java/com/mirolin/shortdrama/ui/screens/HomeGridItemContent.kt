/*
 * Draws one home grid cell as a VideoCard sized by the screen width; a click logs a play event
 * first and then passes the video id to onVideoClick.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.mirolin.shortdrama.analytics.AnalyticsManager
import com.mirolin.shortdrama.models.Video

internal class HomeGridItemContent(
    private val items: List<Any>,
    private val currentLang: String,
    private val screenConfig: HomeScreenConfig,
    private val analyticsManager: AnalyticsManager,
    private val onVideoClick: (Int) -> Unit
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws ClassCastException unless the element at this index is a Video.
        val video = items[index] as Video
        VideoCard(
            video = video,
            lang = currentLang,
            screenWidthDp = screenConfig.screenWidthDp,
            onClick = {
                analyticsManager.logVideoPlay(video.id.toString(), video.title, "首页")
                onVideoClick(video.id)
            }
        )
    }

}
