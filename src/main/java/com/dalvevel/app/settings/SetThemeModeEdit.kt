/*
 * Saves a ThemeMode by enum name; ThemeModeCollector maps DAY and NIGHT back and treats anything
 * else as AUTO.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.dalvevel.app.settings.AppSettings.Companion.KEY_THEME

internal class SetThemeModeEdit(private val mode: ThemeMode) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[KEY_THEME] = mode.name
    }
}
