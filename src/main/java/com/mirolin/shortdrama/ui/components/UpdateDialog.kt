/*
 * Shows a server-provided update offer and reports the user's choice only through the callbacks.
 * It keeps no state, so the caller decides what each choice does and when the dialog goes away.
 */
package com.mirolin.shortdrama.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.mirolin.shortdrama.models.VersionCheckResponse
import java.util.Locale

/**
 * 更新对话框
 *
 * A forced update can't be dismissed (back press, outside tap and the close icon are gone) and
 * offers the download button only; otherwise "later" and "skip this version" are offered too.
 */
@Composable
fun UpdateDialog(
    updateInfo: VersionCheckResponse,
    currentVersionName: String,
    onDismiss: () -> Unit,
    onSkip: () -> Unit,
    onLater: () -> Unit,
    onDownload: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isForce = updateInfo.isForceUpdate

    // Back presses and outside taps reach onDismissRequest only when not forced, because the
    // DialogProperties flags switch them off otherwise.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier,
        properties = DialogProperties(
            dismissOnBackPress = !isForce,
            dismissOnClickOutside = !isForce
        ),
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title the remaining width, which keeps the close button at
                // the end of the row.
                Text(
                    text = updateInfo.updateTitle,
                    modifier = Modifier.weight(1f)
                )
                if (!isForce) {
                    IconButton(onClick = onDismiss, content = UpdateDialogSingletons.closeIcon)
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(text = "当前版本：$currentVersionName", style = MaterialTheme.typography.bodyMedium)
                Text(text = "最新版本：${updateInfo.latestVersion}", style = MaterialTheme.typography.bodyMedium)
                // fileSize is optional; when it is null the size line is left out.
                updateInfo.fileSize?.let { size ->
                    Text(
                        text = "安装包大小：${formatFileSize(size)}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text(text = updateInfo.updateDescription, style = MaterialTheme.typography.bodyMedium)
                if (isForce) {
                    Text(
                        text = "此版本为强制更新",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = onDownload) {
                Text("立即更新")
            }
        },
        dismissButton = if (isForce) {
            // A null slot leaves AlertDialog with the download button alone.
            null
        } else {
            {
                Row {
                    // Later and skip call separate callbacks, so the caller decides which one
                    // records the version as skipped.
                    TextButton(onClick = onLater, content = UpdateDialogSingletons.remindLaterButtonContent)
                    TextButton(onClick = onSkip, content = UpdateDialogSingletons.skipVersionButtonContent)
                }
            }
        }
    )
}

/**
 * 字节数格式化为 MB，如 15.0 MB
 */
private fun formatFileSize(bytes: Long): String {
    // Divides by 1,048,576; for example, 15,728,640 bytes gives "15.0 MB". Locale.US keeps a dot
    // as the decimal separator in every locale.
    return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}
