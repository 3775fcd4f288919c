/*
 * Defines the app's screens as a closed set, each pairing a route string with a title string
 * resource and an icon, so a when over Screen can cover every case.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

import com.mirolin.shortdrama.R

sealed class Screen(val route: String, val titleResId: Int, val icon: ImageVector) {
    object Home : Screen("home", R.string.tab_home, Icons.Default.Home)
    object Discover : Screen("discover", R.string.tab_discover, Icons.Default.Favorite)
    object Settings : Screen("settings", R.string.tab_settings, Icons.Default.Settings)
    object WatchHistory : Screen("watch_history", R.string.tab_watch_history, Icons.Default.History)
    /**
     * VideoDetail and VideoPlayer reuse tab_home as their title. Their routes hold brace
     * placeholders that callers fill in: videoId for both, and for the player also episode and
     * timestamp after the question mark.
     */
    object VideoDetail : Screen("video_detail/{videoId}", R.string.tab_home, Icons.Default.Home)
    object VideoPlayer : Screen("video_player/{videoId}?episode={episode}&timestamp={timestamp}", R.string.tab_home, Icons.Default.PlayArrow)
}
