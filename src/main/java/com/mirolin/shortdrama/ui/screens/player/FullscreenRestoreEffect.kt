/*
 * Undoes a fullscreen window setup when the owning disposable effect leaves composition: the
 * system bars are shown again, drawing behind them stays on, and keep-screen-on is cleared.
 */
package com.mirolin.shortdrama.ui.screens.player

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * DisposableEffectResult for restoring window on dispose.
 */
class FullscreenRestoreEffect(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        // With a null window, dispose does nothing.
        window?.let { win ->
            val insetsController = WindowCompat.getInsetsController(win, win.decorView)
            insetsController.show(WindowInsetsCompat.Type.statusBars())
            insetsController.show(WindowInsetsCompat.Type.navigationBars())
            // Passing false keeps content drawn behind the system bars instead of inset by them.
            WindowCompat.setDecorFitsSystemWindows(win, false)
            win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
