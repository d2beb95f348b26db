/*
 * Records a VoiceAddress in preferences under its enum constant name, as a suspend edit over
 * MutablePreferences. Only the name is kept.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.dalvevel.app.settings.AppSettings.Companion.KEY_VOICE_ADDRESS
import com.dalvevel.feature.navigation.VoiceAddress

internal class SetVoiceAddressEdit(private val address: VoiceAddress) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[KEY_VOICE_ADDRESS] = address.name
    }
}
