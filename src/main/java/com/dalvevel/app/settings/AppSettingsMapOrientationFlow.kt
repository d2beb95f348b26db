/*
 * Turns each upstream Preferences value into one MapOrientation, parsed from the name stored under
 * KEY_MAP_ORIENTATION.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import com.dalvevel.feature.map.MapOrientation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsMapOrientationFlow(
    private val flow: Flow<Preferences>,
    private val settings: AppSettings
) : Flow<MapOrientation> {

    override suspend fun collect(collector: FlowCollector<MapOrientation>) {
        flow.collect {
            val name = it[AppSettings.KEY_MAP_ORIENTATION]
            // valueOf throws on a name that matches no constant, and runCatching turns that
            // failure into the HEADING default.
            val mode = runCatching { MapOrientation.valueOf(name.orEmpty()) }.getOrDefault(MapOrientation.HEADING)
            collector.emit(mode)
        }
    }
}
