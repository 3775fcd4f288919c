/*
 * Keeps a close icon and two button labels as composable lambdas in an object, so each is built
 * once and reused wherever referenced.
 */
package com.mirolin.shortdrama.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached Compose lambdas for the static buttons / icon in UpdateDialog.
internal object UpdateDialogSingletons {

    /**
     * No tint is given, so Icon falls back to the surrounding content color.
     */
    val closeIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "关闭"
            )
        }

    /**
     * The RowScope receiver lets this slot straight into a Button's content parameter, although
     * the body never uses it.
     */
    val remindLaterButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            Text("稍后提醒")
        }

    val skipVersionButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            Text("跳过此版本")
        }
}
