/*
 * DisposableEffect result that, on disposal, shows the status and navigation bars again on the
 * given window.
 */
package com.mirolin.shortdrama.ui.screens

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 恢复系统UI设置
 */
internal class RestoreSystemBars(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        // A null window makes disposal do nothing.
        window?.let {
            val windowInsetsController = WindowCompat.getInsetsController(it, it.decorView)
            // 显示状态栏和导航栏
            windowInsetsController.show(WindowInsetsCompat.Type.statusBars())
            windowInsetsController.show(WindowInsetsCompat.Type.navigationBars())
            // 恢复系统窗口适配
            WindowCompat.setDecorFitsSystemWindows(it, false)
        }
    }
}
