/*
 * Holds the watch history screen's shared slot content: a title, back and clear icons, a back
 * button that wraps the back icon, a retry label and a dimmed per-item delete icon. The icon
 * descriptions come from string resources, while the retry label is an escaped literal.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mirolin.shortdrama.R

internal object ComposableSingletonsWatchHistoryScreenKt {
    @JvmField
    val watchHistoryTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.watch_history_title))
    }

    @JvmField
    val watchHistoryBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.watch_history_back)
        )
    }

    @JvmField
    val watchHistoryBackButton: @Composable () -> Unit = {
        IconButton(
            onClick = {},
            content = watchHistoryBackIcon
        )
    }

    @JvmField
    val watchHistoryClearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.watch_history_clear)
        )
    }

    @JvmField
    val watchHistoryRetryButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "\u91cd\u8bd5")
    }

    @JvmField
    val watchHistoryDeleteItemIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.watch_history_delete_item),
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }
}
