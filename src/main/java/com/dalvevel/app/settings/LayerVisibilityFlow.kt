/*
 * Presents layer visibility as a flow by collecting the preferences flow anew for each subscriber
 * and mapping snapshots through LayerVisibilityCollector, with no deduplication.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import com.dalvevel.feature.map.LayerVisibility
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LayerVisibilityFlow(
    private val flow: Flow<Preferences>
) : Flow<LayerVisibility> {
    override suspend fun collect(collector: FlowCollector<LayerVisibility>) {
        flow.collect(LayerVisibilityCollector(collector))
    }
}
