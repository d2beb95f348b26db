/*
 * Exposes the active region as a flow. Each collect subscribes upstream anew and relays every
 * preferences snapshot through ActiveRegionCollector, including unchanged values.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveRegionFlow(
    private val flow: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ActiveRegionCollector(collector))
    }
}
