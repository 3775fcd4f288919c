/*
 * Supplies the settings navigation destination's content, which reads nothing from the back stack
 * entry and just shows SettingsScreen.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal object ComposableSingletonsMainScreenKt {
    @JvmField
    val settingsComposable: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SettingsScreen()
    }
}
