/*
 * Shows an update dialog over the app when the view model reports an update, and opens the
 * download link in a browser once the user confirms. The composable collects update state and the
 * current version, starts a check on first composition if the model says one is due, and routes
 * each dialog button back to a view model action. Opening the link runs in a one-shot effect that
 * clears the navigation flag afterwards, and only the first failed check is logged.
 */
package com.mirolin.shortdrama.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mirolin.shortdrama.viewmodels.UpdateViewModel

/**
 * Composable that checks for app updates and displays the update dialog.
 *
 * Features:
 * - Automatic check when the view model says a check is due
 * - Force update support
 * - Skip version functionality
 * - Remind later
 * - Update check errors are logged once
 *
 * Usage:
 * ```
 * Box {
 *     // Main content
 *     YourMainContent()
 *
 *     // Update checker overlay
 *     UpdateChecker()
 * }
 * ```
 */
@Composable
fun UpdateChecker(
    viewModel: UpdateViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val updateState by viewModel.updateState.collectAsStateWithLifecycle()
    val currentVersion by viewModel.currentVersion.collectAsStateWithLifecycle()
    // Remembered only while this composable stays in composition, so leaving and re-entering it
    // permits another check.
    var hasCheckedUpdate by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        if (!hasCheckedUpdate && viewModel.shouldCheckForUpdate()) {
            hasCheckedUpdate = true
            viewModel.checkForUpdate()
        }
    }

    // If the current version has not loaded yet, the dialog stays hidden even when update info is
    // present.
    if (updateState.shouldShowUpdateDialog && updateState.updateInfo != null && currentVersion != null) {
        val updateInfo = updateState.updateInfo!!
        UpdateDialog(
            updateInfo = updateInfo,
            currentVersionName = currentVersion!!.versionName,
            onDismiss = {
                if (!updateInfo.isForceUpdate) {
                    viewModel.remindLater()
                }
            },
            onSkip = { viewModel.skipUpdate() },
            onLater = { viewModel.remindLater() },
            // confirmUpdate raises shouldNavigateToDownload, which opens the page below.
            onDownload = { viewModel.confirmUpdate() },
            modifier = modifier
        )
    }

    if (updateState.shouldNavigateToDownload) {
        LaunchedEffect(Unit) {
            updateState.updateInfo?.let { updateInfo ->
                openDownloadPage(context, updateInfo.downloadUrl)
            }
            // Runs even when update info is null, so the navigation flag is always cleared after
            // one attempt.
            viewModel.resetNavigationState()
        }
    }

    var errorLogged by remember { mutableStateOf(false) }
    updateState.error?.let { error ->
        if (!errorLogged) {
            // Never reset, so a later, different error is not logged.
            errorLogged = true
            LaunchedEffect(error) {
                Log.w("UpdateChecker", "Update check failed (will retry in 24h): $error")
            }
        }
    }
}

/**
 * Opens the download page in a browser.
 */
private fun openDownloadPage(context: Context, downloadUrl: String) {
    try {
        Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(downloadUrl)
            // Required when the context is not an Activity, since starting an activity from such a
            // context needs a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { intent ->
            context.startActivity(intent)
        }
    } catch (e: Exception) {
        // Failures, such as no app able to open the link, are only logged, and the user sees
        // nothing.
        Log.e("UpdateChecker", "Failed to open download page", e)
    }
}
