/*
 * Passes the chosen map orientation on to the container's app settings setter.
 */
package com.dalvevel.app.ui

import com.dalvevel.app.AppContainer
import com.dalvevel.feature.map.MapOrientation

suspend fun applyMapOrientation(
    container: AppContainer,
    orientation: MapOrientation,
) {
    container.appSettings.setMapOrientation(orientation)
}
