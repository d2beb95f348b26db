/*
 * Presents traffic settings as a flow: each collect re-subscribes to the preferences flow and
 * relays every snapshot through TrafficSettingsCollector, without deduplication.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import com.dalvevel.data.traffic.TrafficSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrafficSettingsFlow(
    private val flow: Flow<Preferences>
) : Flow<TrafficSettings> {
    override suspend fun collect(collector: FlowCollector<TrafficSettings>) {
        flow.collect(TrafficSettingsCollector(collector))
    }
}
