/*
 * Decodes the stored theme string in each Preferences snapshot into a ThemeMode and emits it to
 * the collector that ThemeModeFlow supplies.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences

import com.dalvevel.app.settings.AppSettings.Companion.KEY_THEME

import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(private val collector: FlowCollector<ThemeMode>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The match is exact, so a missing key, an unknown name or a name in other case, such as
        // "night", falls back to AUTO.
        val mode = when (value[KEY_THEME]) {
            ThemeMode.DAY.name -> ThemeMode.DAY
            ThemeMode.NIGHT.name -> ThemeMode.NIGHT
            else -> ThemeMode.AUTO
        }
        collector.emit(mode)
    }
}
