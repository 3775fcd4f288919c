/*
 * Keeps reusable composable lambdas for the player screen's retry label and close icon, both read
 * from localized string resources.
 */
package com.mirolin.shortdrama.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mirolin.shortdrama.R

/**
 * Composables for VideoPlayerScreen.
 */
object VideoPlayerScreenComposables {
    /**
     * The RowScope receiver lets this be passed directly as a Material 3 button's content.
     */
    val retryButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.common_retry)) }
    /**
     * The close string is the Icon's content description, which accessibility services read out.
     */
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, stringResource(R.string.common_close)) }
}
