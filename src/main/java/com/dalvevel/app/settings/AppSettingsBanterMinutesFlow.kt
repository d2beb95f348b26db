package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsBanterMinutesFlow(
    private val flow: Flow<Preferences>,
) : Flow<Int> {
    /**
     * An unset key yields 7, the default of AppSettings.banterIntervalMinutes, re-emitted on every
     * upstream Preferences value.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect { value ->
            collector.emit(value[AppSettings.KEY_BANTER_MINUTES] ?: 7)
        }
    }
}
