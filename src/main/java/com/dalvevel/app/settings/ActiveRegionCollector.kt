/*
 * Maps each preferences snapshot to its active-region value, and forwards null when that key is
 * absent.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveRegionCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.KEY_ACTIVE_REGION])
    }
}
