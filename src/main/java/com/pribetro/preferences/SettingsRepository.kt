package com.pribetro.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// 应用设置使用的 Preferences DataStore
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "pribetro_settings")
