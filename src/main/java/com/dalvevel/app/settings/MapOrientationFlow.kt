/*
 * Presents map orientation as a flow: each collect re-subscribes to the preferences flow and hands
 * snapshots to MapOrientationCollector, which also receives the AppSettings instance.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import com.dalvevel.feature.map.MapOrientation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapOrientationFlow(
    private val flow: Flow<Preferences>,
    private val settings: AppSettings
) : Flow<MapOrientation> {
    override suspend fun collect(collector: FlowCollector<MapOrientation>) {
        flow.collect(MapOrientationCollector(collector, settings))
    }
}
