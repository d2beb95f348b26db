/*
 * Passes the overlay flag to appSettings; disableDiagnosticsOverlay does the same with false.
 */
package com.dalvevel.app.ui

import com.dalvevel.app.AppContainer

suspend fun setDiagnosticsOverlay(container: AppContainer, enabled: Boolean) {
    container.appSettings.setDiagnosticsOverlay(enabled)
}
