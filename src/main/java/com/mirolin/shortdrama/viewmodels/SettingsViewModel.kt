/*
 * Turns the flows of LanguageManager and SettingsDataStore into StateFlows for the settings
 * screen. Each StateFlow stays active while collected and for 5 seconds after the last collector
 * leaves. The setters write through the same two objects in viewModelScope coroutines, so the UI
 * sees a change only when those flows emit again. The language and speed lists are fixed in
 * memory.
 */
package com.mirolin.shortdrama.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mirolin.shortdrama.utils.LanguageManager
import com.mirolin.shortdrama.utils.SettingsDataStore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 设置页面ViewModel
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Both objects come from getInstance with the Application passed in, and every StateFlow and
     * setter below goes through them.
     */
    private val languageManager = LanguageManager.getInstance(application)
    private val settingsDataStore = SettingsDataStore.getInstance(application)
    
    /**
     * 当前语言
     */
    val selectedLanguage: StateFlow<String> = languageManager.currentLanguage
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = ""
        )
    
    /**
     * 可用语言列表
     */
    val availableLanguages = listOf(
        Language("zh_CN", "简体中文", "Simplified Chinese"),
        Language("zh_TW", "繁體中文", "Traditional Chinese"),
        Language("en", "English", "英语")
    )
    
    /**
     * 默认倍速
     */
    val defaultPlaybackSpeed: StateFlow<Float> = settingsDataStore.defaultPlaybackSpeed
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = SettingsDataStore.DEFAULT_SPEED
        )
    
    /**
     * 自动播放下一集
     */
    val autoPlayNext: StateFlow<Boolean> = settingsDataStore.autoPlayNext
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = SettingsDataStore.DEFAULT_AUTO_PLAY
        )
    
    /**
     * 默认静音
     */
    val defaultMute: StateFlow<Boolean> = settingsDataStore.defaultMute
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = SettingsDataStore.DEFAULT_MUTE_STATE
        )
    
    /**
     * 可用倍速列表
     */
    val availablePlaybackSpeeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
    
    /**
     * 切换语言
     */
    fun setLanguage(languageCode: String) {
        // The call returns before the write finishes, and a write still running is cancelled when
        // the ViewModel is cleared.
        viewModelScope.launch {
            languageManager.setLanguage(languageCode)
        }
    }
    
    /**
     * 设置默认倍速
     */
    fun setDefaultPlaybackSpeed(speed: Float) {
        // The speed is not checked against availablePlaybackSpeeds, so any Float is passed on as
        // given.
        viewModelScope.launch {
            settingsDataStore.setDefaultPlaybackSpeed(speed)
        }
    }
    
    /**
     * 设置自动播放下一集
     */
    fun setAutoPlayNext(enabled: Boolean) {
        viewModelScope.launch {
            settingsDataStore.setAutoPlayNext(enabled)
        }
    }
    
    /**
     * 设置默认静音
     */
    fun setDefaultMute(enabled: Boolean) {
        viewModelScope.launch {
            settingsDataStore.setDefaultMute(enabled)
        }
    }
    
    /**
     * 重置为默认设置
     */
    fun resetToDefaults() {
        // One coroutine runs both steps in order: it passes an empty code to setLanguage, then
        // resets the other settings. If the first call throws, the second never runs.
        viewModelScope.launch {
            // 清空语言设置
            languageManager.setLanguage("")
            // 重置其他设置
            settingsDataStore.resetToDefaults()
        }
    }
}
