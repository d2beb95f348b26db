/*
 * Passes a TrafficSettings value unchanged to appSettings, and must run inside a coroutine because
 * it suspends.
 */
package com.dalvevel.app.ui

import com.dalvevel.app.AppContainer
import com.dalvevel.data.traffic.TrafficSettings

suspend fun setTrafficSettings(container: AppContainer, settings: TrafficSettings) {
    container.appSettings.setTrafficSettings(settings)
}
