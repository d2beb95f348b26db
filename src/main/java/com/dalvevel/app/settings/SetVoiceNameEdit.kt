/*
 * Saves a voice name as a suspend preferences edit.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.dalvevel.app.settings.AppSettings.Companion.KEY_VOICE_NAME

internal class SetVoiceNameEdit(private val name: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Surrounding whitespace is stripped, so " voice " is stored as "voice".
        p[KEY_VOICE_NAME] = name.trim()
    }
}
