/*
 * Hands a LayerVisibility value to the container's appSettings, and must be called from a
 * coroutine because it suspends.
 */
package com.dalvevel.app.ui

import com.dalvevel.app.AppContainer
import com.dalvevel.feature.map.LayerVisibility

suspend fun setLayerVisibility(container: AppContainer, visibility: LayerVisibility) {
    container.appSettings.setLayerVisibility(visibility)
}
