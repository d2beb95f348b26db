package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import com.dalvevel.feature.map.MapOrientation
import kotlinx.coroutines.flow.FlowCollector

class MapOrientationCollector(
    private val collector: FlowCollector<MapOrientation>,
    private val settings: AppSettings
) : FlowCollector<Preferences> {
    /**
     * A missing key or an unknown stored name reads as HEADING, as AppSettings.mapOrientation does.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            MapOrientation.entries.firstOrNull { it.name == value[AppSettings.KEY_MAP_ORIENTATION] }
                ?: MapOrientation.HEADING
        )
    }
}
