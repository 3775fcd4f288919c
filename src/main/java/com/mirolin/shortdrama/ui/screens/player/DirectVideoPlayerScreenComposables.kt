/*
 * Holds a reusable composable lambda that supplies the label for a go-back button.
 */
package com.mirolin.shortdrama.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composables for DirectVideoPlayerScreen.
 */
object DirectVideoPlayerScreenComposables {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
     * straight in; the label is a fixed literal, not a string resource.
     */
    val goBackButton: @Composable RowScope.() -> Unit = { Text("Go Back") }
}
