/*
 * A DisposableEffectResult with an empty dispose, so disposal releases nothing.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class VideoDetailDisposeResult : DisposableEffectResult {
    override fun dispose() {

    }

}
