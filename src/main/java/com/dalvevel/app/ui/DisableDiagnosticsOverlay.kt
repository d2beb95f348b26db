/*
 * Turns the diagnostics overlay off by passing false to the container's appSettings.
 */
package com.dalvevel.app.ui

import com.dalvevel.app.AppContainer

suspend fun disableDiagnosticsOverlay(container: AppContainer) {
    container.appSettings.setDiagnosticsOverlay(false)
}
