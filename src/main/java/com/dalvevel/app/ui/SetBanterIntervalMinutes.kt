/*
 * Passes a minute count to appSettings as given, with no range check here.
 */
package com.dalvevel.app.ui

import com.dalvevel.app.AppContainer

suspend fun setBanterIntervalMinutes(container: AppContainer, minutes: Int) {
    container.appSettings.setBanterIntervalMinutes(minutes)
}
