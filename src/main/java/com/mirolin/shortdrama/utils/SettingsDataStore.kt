package com.mirolin.shortdrama.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * One delegate per file name, so the process shares one store for "settings".
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
