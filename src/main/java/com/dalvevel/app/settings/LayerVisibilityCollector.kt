/*
 * Converts every preferences snapshot into one LayerVisibility for the downstream collector.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import com.dalvevel.feature.map.LayerVisibility
import kotlinx.coroutines.flow.FlowCollector

class LayerVisibilityCollector(
    private val collector: FlowCollector<LayerVisibility>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Absent keys fall back per layer: POI shows by default, while terrain, trails and
        // contours stay hidden, so empty preferences give true, false, false, false.
        collector.emit(
            LayerVisibility(
                value[AppSettings.KEY_LAYER_POI] ?: true,
                value[AppSettings.KEY_LAYER_TERRAIN] ?: false,
                value[AppSettings.KEY_LAYER_TRAILS] ?: false,
                value[AppSettings.KEY_LAYER_CONTOURS] ?: false
            )
        )
    }
}
