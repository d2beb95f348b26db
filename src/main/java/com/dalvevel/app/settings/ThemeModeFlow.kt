/*
 * Turns a Preferences flow into a ThemeMode flow; each collect runs one upstream collection and
 * decodes every snapshot through a new ThemeModeCollector.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(private val upstream: Flow<Preferences>) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        upstream.collect(ThemeModeCollector(collector))
    }
}
