/*
 * Shows the settings list and its two choice dialogs. Preferences are held in SettingsViewModel
 * flows, and the screen's own state is limited to dialog visibility and the cache label. Opening
 * the screen logs an access event and fills in the cache size. The clear-cache row logs the
 * current total, then runs clearCacheAndRefresh on the screen's coroutine scope, guarded by
 * isClearingCache against repeated taps. The language and speed rows open dialogs that write the
 * picked value through the view model and then close themselves.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mirolin.shortdrama.R
import com.mirolin.shortdrama.analytics.AnalyticsManager
import com.mirolin.shortdrama.cache.CacheManager
import com.mirolin.shortdrama.cache.VideoCacheManager
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsSettingsScreenKt.settingsCloseButtonText
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsSettingsScreenKt.settingsSpeedDialogCloseButtonText
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsSettingsScreenKt.settingsDefaultSpeedText
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsSettingsScreenKt.settingsResetDefaultsButtonContent
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsSettingsScreenKt.settingsSection
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsSettingsScreenKt.settingsSelectLanguageText
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsSettingsScreenKt.settingsTopBar
import com.mirolin.shortdrama.viewmodels.SettingsViewModel
import kotlinx.coroutines.launch

/**
 * 设置页面 - 语言、默认倍速、自动播放、默认静音、缓存、恢复默认和关于
 */
@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val viewModel: SettingsViewModel = viewModel()
    // Each manager is looked up once and remembered while the screen stays in composition.
    val analyticsManager = remember { AnalyticsManager.getInstance(context) }
    val cacheManager = remember { CacheManager.getInstance(context) }
    val videoCacheManager = remember { VideoCacheManager.getInstance(context) }
    // Tied to this composition, so leaving the screen cancels a cache clear still in progress.
    val scope = rememberCoroutineScope()

    val selectedLanguage by viewModel.selectedLanguage.collectAsState()
    val defaultPlaybackSpeed by viewModel.defaultPlaybackSpeed.collectAsState()
    val autoPlayNext by viewModel.autoPlayNext.collectAsState()
    val defaultMute by viewModel.defaultMute.collectAsState()

    var showLanguageDialog by remember { mutableStateOf(false) }
    var showSpeedDialog by remember { mutableStateOf(false) }
    // 这两个状态交给 refreshCacheSize / clearCacheAndRefresh 直接写入
    val cacheSize = remember { mutableStateOf("") }
    // Set true only by the click handler below; this file has no other write to it, so the row
    // keeps showing "..." until clearCacheAndRefresh changes it.
    val isClearingCache = remember { mutableStateOf(false) }

    // The Unit key runs this once when the screen enters composition, not on recomposition; it
    // runs again if the screen leaves and comes back.
    LaunchedEffect(Unit) {
        analyticsManager.logSettingsAccess()
        refreshCacheSize(cacheManager, cacheSize)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        settingsTopBar()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // The subtitle shows the language's display name, or the raw code when that code is
            // not in availableLanguages.
            SettingsItem(
                icon = Icons.Default.Language,
                title = "语言",
                subtitle = viewModel.availableLanguages.find { it.code == selectedLanguage }?.name
                    ?: selectedLanguage,
                onClick = { showLanguageDialog = true }
            )
            // The speed is shown as its value followed by x; for example, 1.5 gives "1.5x".
            SettingsItem(
                icon = Icons.Default.Speed,
                title = stringResource(R.string.settings_default_speed),
                subtitle = "${defaultPlaybackSpeed}x",
                onClick = { showSpeedDialog = true }
            )
            // The change goes straight to the view model; the switch shows the collected flow, so
            // it moves only once the new value is emitted.
            SettingsSwitchRow(
                label = "自动播放下一集",
                checked = autoPlayNext,
                onCheckedChange = viewModel::setAutoPlayNext
            )
            SettingsSwitchRow(
                label = "默认静音",
                checked = defaultMute,
                onCheckedChange = viewModel::setDefaultMute
            )
            SettingsItem(
                icon = Icons.Default.Storage,
                title = "清除缓存",
                subtitle = if (isClearingCache.value) "..." else cacheSize.value,
                onClick = {
                    if (!isClearingCache.value) {
                        // Set before launching, so a second tap during the clear is ignored and
                        // the subtitle switches to "...".
                        isClearingCache.value = true
                        scope.launch {
                            // The size is read before clearing, so the logged value is the total
                            // at the moment of the tap.
                            analyticsManager.logCacheClear(cacheManager.getTotalCacheSize())
                            clearCacheAndRefresh(
                                cacheManager,
                                videoCacheManager,
                                analyticsManager,
                                cacheSize,
                                isClearingCache
                            )
                        }
                    }
                }
            )
            // Resets only through the view model; the open dialogs and the cache label in this
            // screen are left as they are.
            Button(
                onClick = viewModel::resetToDefaults,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                content = settingsResetDefaultsButtonContent
            )
            HorizontalDivider()
            settingsSection()
        }
    }

    // The dialog is composed only while its flag is true; dismissing it, closing it or picking a
    // language all set the flag to false.
    if (showLanguageDialog) {
        AlertDialog(
            onDismissRequest = { showLanguageDialog = false },
            title = settingsSelectLanguageText,
            text = {
                Column {
                    viewModel.availableLanguages.forEach { language ->
                        Text(
                            text = language.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The previous code is logged before setLanguage runs, using
                                    // the value collected in this composition.
                                    analyticsManager.logLanguageChange(selectedLanguage, language.code)
                                    viewModel.setLanguage(language.code)
                                    showLanguageDialog = false
                                }
                                .padding(vertical = 12.dp)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showLanguageDialog = false }, content = settingsCloseButtonText)
            }
        )
    }

    if (showSpeedDialog) {
        AlertDialog(
            onDismissRequest = { showSpeedDialog = false },
            title = settingsDefaultSpeedText,
            text = {
                Column {
                    // Each choice writes the speed immediately; there is no confirm step, and the
                    // button only closes the dialog.
                    viewModel.availablePlaybackSpeeds.forEach { speed ->
                        Text(
                            text = "${speed}x",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    viewModel.setDefaultPlaybackSpeed(speed)
                                    showSpeedDialog = false
                                }
                                .padding(vertical = 12.dp)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showSpeedDialog = false }, content = settingsSpeedDialogCloseButtonText)
            }
        )
    }
}

/**
 * 设置行：图标、标题和可选的副标题，整行可点击
 */
@Composable
fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit
) {
    // clickable comes before padding in the chain, so the whole padded row responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription marks the icon as decorative; the title text describes the
        // row.
        Icon(imageVector = icon, contentDescription = null)
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
            // A null subtitle leaves out the second line, but an empty string, like the cache size
            // before it loads, still adds an empty Text.
            subtitle?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }
        }
    }
}

/**
 * 开关行：整行可切换，点文字或开关都生效
 */
@Composable
private fun SettingsSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // toggleable makes a tap anywhere on the row flip the value and exposes the Switch role to
    // accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // With onCheckedChange null the Switch does not handle taps itself, so the row's
        // toggleable handles them and the value is not flipped twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}
