/*
 * Turns each upstream Preferences value into one Boolean for KEY_HISTORY, emitting true when the
 * key is unset.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsHistoryFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect { value ->
            collector.emit(value[AppSettings.KEY_HISTORY] ?: true)
        }
    }
}
