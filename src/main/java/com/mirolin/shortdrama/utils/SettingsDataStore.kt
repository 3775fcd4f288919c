/*
 * Stores playback and language settings in a Preferences DataStore file named "settings". Each
 * setting is a Flow mapped from DataStore's data stream, which substitutes a companion default
 * while the key is absent. Each setter is a suspending edit of one key, and its flow emits the new
 * value afterwards. resetToDefaults removes every key, so all flows fall back to their defaults.
 * The class is reached through a synchronized singleton.
 */
package com.mirolin.shortdrama.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per process for this file, since the library does not allow two
 * active stores on the same file.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * 使用DataStore实现设置数据持久化
 * 用于存储应用设置项如默认倍速、自动连播和默认静音状态
 */

/**
 * 设置数据存取类
 * 使用DataStore实现设置数据的持久化存储
 */
class SettingsDataStore private constructor(private val context: Context) {

    // Taken from the file-level delegate, so a new instance built after clearInstance reuses the
    // same store instead of opening a second one.
    private val dataStore: DataStore<Preferences> = context.settingsDataStore

    /** 默认播放速度 */
    private val DEFAULT_PLAYBACK_SPEED = floatPreferencesKey("default_playback_speed")

    /** 自动播放下一集 */
    private val AUTO_PLAY_NEXT = booleanPreferencesKey("auto_play_next")

    /** 默认静音状态 */
    private val DEFAULT_MUTE = booleanPreferencesKey("default_mute")

    /** 选中的语言代码 */
    private val SELECTED_LANGUAGE = stringPreferencesKey("selected_language")

    // 单例实例（使用synchronized确保线程安全）
    companion object {
        // Volatile makes a finished instance visible to threads that read it outside the lock.
        @Volatile
        private var INSTANCE: SettingsDataStore? = null

        /** 默认播放速度 */
        const val DEFAULT_SPEED = 2.0f

        /** 默认自动播放状态 */
        const val DEFAULT_AUTO_PLAY = true

        /** 默认静音状态（true表示默认静音） */
        const val DEFAULT_MUTE_STATE = true

        /** 默认语言代码 */
        const val DEFAULT_LANGUAGE = ""

        fun getInstance(context: Context): SettingsDataStore {
            // Only the application context is kept, so the singleton never holds an Activity.
            val appContext = context.applicationContext
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SettingsDataStore(appContext).also { INSTANCE = it }
            }
        }

        /**
         * 清除单例实例
         */
        @JvmStatic
        fun clearInstance() {
            synchronized(this) {
                // The next getInstance builds a new object, while callers that kept the old one,
                // such as LanguageManager, go on using it; both read the same underlying store.
                INSTANCE = null
            }
        }
    }

    /**
     * 获取默认播放速度
     */
    val defaultPlaybackSpeed: Flow<Float> = dataStore.data.map { preferences ->
        preferences[DEFAULT_PLAYBACK_SPEED] ?: DEFAULT_SPEED
    }

    /**
     * 获取自动连播状态
     */
    val autoPlayNext: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[AUTO_PLAY_NEXT] ?: DEFAULT_AUTO_PLAY
    }

    /**
     * 获取默认静音状态
     */
    val defaultMute: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[DEFAULT_MUTE] ?: DEFAULT_MUTE_STATE
    }

    /**
     * 获取选中的语言代码
     * 未设置时为空字符串
     */
    val selectedLanguage: Flow<String> = dataStore.data.map { preferences ->
        preferences[SELECTED_LANGUAGE] ?: DEFAULT_LANGUAGE
    }

    /**
     * 设置默认播放速度（异步处理）
     * @param speed 播放速度值
     */
    suspend fun setDefaultPlaybackSpeed(speed: Float) {
        // edit applies the change as one transaction and suspends until it is written.
        dataStore.edit { preferences ->
            preferences[DEFAULT_PLAYBACK_SPEED] = speed
        }
    }

    /**
     * 设置自动连播状态（异步处理）
     * @param enabled 是否启用自动连播
     */
    suspend fun setAutoPlayNext(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[AUTO_PLAY_NEXT] = enabled
        }
    }

    /**
     * 设置默认静音状态（异步处理）
     * @param enabled 是否默认静音
     */
    suspend fun setDefaultMute(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[DEFAULT_MUTE] = enabled
        }
    }

    /**
     * 设置选中的语言代码（异步处理）
     * @param languageCode 语言代码
     */
    suspend fun setSelectedLanguage(languageCode: String) {
        // An empty code is stored as given and reads back the same as unset, so LanguageManager
        // falls back to the system language.
        dataStore.edit { preferences ->
            preferences[SELECTED_LANGUAGE] = languageCode
        }
    }

    /**
     * 重置所有设置为默认值（异步处理）
     */
    suspend fun resetToDefaults() {
        // Keys are removed rather than set to defaults, so each flow returns its companion
        // constant; selectedLanguage becomes "" again.
        dataStore.edit { preferences ->
            preferences.clear()
        }
    }
}
