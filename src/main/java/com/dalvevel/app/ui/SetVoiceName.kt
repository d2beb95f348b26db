/*
 * Passes the voice name to appSettings without checking the string.
 */
package com.dalvevel.app.ui

import com.dalvevel.app.AppContainer

suspend fun setVoiceName(container: AppContainer, name: String) {
    container.appSettings.setVoiceName(name)
}
