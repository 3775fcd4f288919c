/*
 * Stores the discover screen's fixed slot content as lambdas created once in a singleton: a back
 * icon and a fullscreen icon, both tinted white whatever the theme, and the labels for two retry
 * buttons.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.mirolin.shortdrama.R

internal object ComposableSingletonsDiscoverScreenKt {
    @JvmField
    val discoverBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
            tint = Color.White
        )
    }

    @JvmField
    val discoverRetryButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_retry))
    }

    @JvmField
    val discoverFullscreenIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Fullscreen,
            contentDescription = stringResource(R.string.player_fullscreen),
            tint = Color.White
        )
    }

    @JvmField
    val discoverLoadMoreRetryButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_retry))
    }
}
