/*
 * Re-emits the KEY_VOICE_NAME string for every upstream Preferences value, substituting an empty
 * string when the key is unset.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsVoiceNameFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { value ->
            collector.emit(value[AppSettings.KEY_VOICE_NAME] ?: "")
        }
    }
}
