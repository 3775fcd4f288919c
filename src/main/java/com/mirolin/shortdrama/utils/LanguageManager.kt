/*
 * Works out the app's language code and shares it as an eagerly started StateFlow. currentLanguage
 * follows the stored language in SettingsDataStore, swaps an empty value for a code taken from the
 * device locale, and drops repeats. Until the stored value loads, it holds the locale code.
 * setLanguage writes through SettingsDataStore, which makes currentLanguage emit, and also copies
 * the code into SharedPreferences.
 */
package com.mirolin.shortdrama.utils

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * 全局语言管理器
 * 管理应用的语言状态，提供实时语言切换功能
 */
class LanguageManager private constructor(private val context: Context) {
    
    /**
     * Shared singleton whose selectedLanguage flow feeds currentLanguage and receives
     * setLanguage's writes.
     */
    private val settingsDataStore = SettingsDataStore.getInstance(context)
    private val LANGUAGE_KEY = stringPreferencesKey("selected_language")
    
    // 使用独立的协程作用域，不与ViewModel生命周期绑定
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    
    // 全局语言状态流
    val currentLanguage: StateFlow<String> = settingsDataStore.selectedLanguage
        .map { language ->
            // 空字符串时回退到系统语言
            language.ifEmpty { getSystemLanguage() }
        }
        .distinctUntilChanged()
        .stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = getSystemLanguage()
        )
    
    companion object {
        @Volatile
        private var INSTANCE: LanguageManager? = null
        
        fun getInstance(context: Context): LanguageManager {
            return INSTANCE ?: synchronized(this) {
                // Holds only the application context, so the process-wide instance does not keep a
                // caller's Activity alive; the second null check inside the lock stops two threads
                // from each building one.
                INSTANCE ?: LanguageManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
    
    /**
     * 设置新的语言
     * @param languageCode 语言代码
     */
    suspend fun setLanguage(languageCode: String) {
        settingsDataStore.setSelectedLanguage(languageCode)
        
        // 同时保存到SharedPreferences
        val prefs = context.getSharedPreferences("language_prefs", Context.MODE_PRIVATE)
        // apply() updates memory at once and writes the "language_code" key to disk in the
        // background.
        prefs.edit().putString("language_code", languageCode).apply()
    }
    
    /**
     * 获取当前语言（从DataStore读取实际存储的值）
     */
    suspend fun getCurrentLanguage(): String {
        // first() suspends until DataStore has loaded, so it never returns the locale placeholder
        // currentLanguage holds before then.
        return settingsDataStore.selectedLanguage.first().ifEmpty { getSystemLanguage() }
    }
    
    /**
     * 获取系统语言
     * 根据系统locale返回对应的应用内语言代码
     */
    private fun getSystemLanguage(): String {
        val locale = context.resources.configuration.locales.get(0)
        val language = locale.language
        val country = locale.country
        
        // Example: zh-SG gives zh_CN, zh-HK gives zh_TW, zh with no country gives zh_CN, fr-FR
        // falls to en.
        return when {
            language == "zh" && (country == "CN" || country == "SG") -> "zh_CN"
            language == "zh" && (country == "TW" || country == "HK" || country == "MO") -> "zh_TW"
            language == "zh" -> "zh_CN"
            language == "en" -> "en"
            language == "ja" -> "ja"
            language == "ko" -> "ko"
            else -> "en" // 默认英语
        }
    }
}
