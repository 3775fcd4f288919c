/*
 * Holds two composable lambdas that draw white volume icons, each with its own content
 * description; as vals of an object they are built once when the object initializes, so every
 * reference yields the same instance.
 */
package com.mirolin.shortdrama.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Cached Compose lambdas for the static Icons in PlayerControls.
internal object PlayerControlsSingletons {

    /**
     * Tint is fixed to white and ignores theme colors.
     */
    val volumeUpIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.VolumeUp,
                contentDescription = "Set max volume",
                tint = Color.White
            )
        }

    /**
     * Muted counterpart, differing only in vector and description.
     */
    val volumeOffIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.VolumeOff,
                contentDescription = "Mute",
                tint = Color.White
            )
        }
}
