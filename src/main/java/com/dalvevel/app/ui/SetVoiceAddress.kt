/*
 * Forwards the chosen VoiceAddress to the container's appSettings and suspends until that call
 * returns.
 */
package com.dalvevel.app.ui

import com.dalvevel.app.AppContainer
import com.dalvevel.feature.navigation.VoiceAddress

suspend fun setVoiceAddress(container: AppContainer, address: VoiceAddress) {
    container.appSettings.setVoiceAddress(address)
}
