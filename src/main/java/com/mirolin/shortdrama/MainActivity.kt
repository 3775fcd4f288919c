/*
 * Sets the activity's Compose content: inside a MaterialTheme, a Box stacks MainScreen and then
 * UpdateChecker.
 */
package com.mirolin.shortdrama

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import com.mirolin.shortdrama.ui.components.UpdateChecker
import com.mirolin.shortdrama.ui.screens.MainScreen

/**
 * 应用入口：主界面，更新检查浮在其上
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Box {
                    MainScreen()
                    // Declared after MainScreen, so the Box draws it over the main screen.
                    UpdateChecker()
                }
            }
        }
    }
}
