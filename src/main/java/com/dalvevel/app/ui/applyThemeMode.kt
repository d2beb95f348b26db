/*
 * Passes the chosen theme mode on to the container's app settings setter.
 */
package com.dalvevel.app.ui

import com.dalvevel.app.AppContainer
import com.dalvevel.app.settings.ThemeMode

suspend fun applyThemeMode(container: AppContainer, mode: ThemeMode) {
    container.appSettings.setThemeMode(mode)
}
