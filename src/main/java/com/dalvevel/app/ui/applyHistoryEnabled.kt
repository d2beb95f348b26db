/*
 * Writes the history on/off choice into the container's app settings.
 */
package com.dalvevel.app.ui

import com.dalvevel.app.AppContainer

suspend fun applyHistoryEnabled(container: AppContainer, enabled: Boolean) {
    container.appSettings.setHistoryEnabled(enabled)
}
