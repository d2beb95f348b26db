/*
 * Turns each upstream Preferences value into one VoiceAddress, parsed from the enum name stored
 * under KEY_VOICE_ADDRESS.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import com.dalvevel.feature.navigation.VoiceAddress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsVoiceAddressFlow(
    private val flow: Flow<Preferences>,
    private val settings: AppSettings
) : Flow<VoiceAddress> {

    override suspend fun collect(collector: FlowCollector<VoiceAddress>) {
        flow.collect {
            val name = it[AppSettings.KEY_VOICE_ADDRESS]
            // A name that valueOf cannot match makes it throw, and getOrDefault then emits NONE
            // instead of ending the flow.
            val mode = runCatching { VoiceAddress.valueOf(name.orEmpty()) }.getOrDefault(VoiceAddress.NONE)
            collector.emit(mode)
        }
    }
}
