/*
 * Provides the video detail screen's shared slot content: a retry button label and white back and
 * play icons, each built once as a lambda held in a singleton object.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mirolin.shortdrama.R

internal object ComposableSingletonsVideoDetailScreenKt {
    @JvmField
    val videoDetailRetryButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_retry))
    }

    @JvmField
    val videoDetailBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
            tint = Color.White
        )
    }

    @JvmField
    val videoDetailPlayIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = stringResource(R.string.player_play),
            modifier = Modifier.size(48.dp),
            tint = Color.White
        )
    }
}
