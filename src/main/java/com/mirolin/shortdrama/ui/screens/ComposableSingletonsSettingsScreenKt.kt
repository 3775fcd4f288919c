/*
 * Collects the settings screen's reusable slot content as shared lambdas: section labels, a
 * reset-to-defaults button body, two close-button labels, a fixed list of version and legal
 * entries, and a top bar. settingsTopBar builds on settingsTitle, so the screen title is defined
 * in one place. The other lambdas stand alone, and their text is resolved through string resources
 * at composition time.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mirolin.shortdrama.R

internal object ComposableSingletonsSettingsScreenKt {
    @JvmField
    val settingsSelectLanguageText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_select_language))
    }

    @JvmField
    val settingsResetDefaultsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.RestartAlt,
            contentDescription = null
        )
        Spacer(Modifier.width(8.dp))
        Text(text = stringResource(R.string.settings_reset_defaults))
    }

    @JvmField
    val settingsTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_title))
    }

    @JvmField
    val settingsSpeedDialogCloseButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_close))
    }

    @JvmField
    val settingsDefaultSpeedText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_default_speed))
    }

    @JvmField
    val settingsSection: @Composable ColumnScope.() -> Unit = {
        SettingsItem(
            icon = Icons.Default.Info,
            title = stringResource(R.string.settings_version),
            subtitle = "1.0.0",
            onClick = {}
        )
        SettingsItem(
            icon = Icons.Default.Feedback,
            title = stringResource(R.string.settings_feedback),
            onClick = {}
        )
        SettingsItem(
            icon = Icons.Default.PrivacyTip,
            title = stringResource(R.string.settings_privacy),
            onClick = {}
        )
        SettingsItem(
            icon = Icons.Default.Description,
            title = stringResource(R.string.settings_terms),
            onClick = {}
        )
    }

    @JvmField
    val settingsCloseButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_close))
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @JvmField
    val settingsTopBar: @Composable () -> Unit = {
        TopAppBar(title = settingsTitle)
    }
}
