/*
 * Labels a dropped pin with the reverse-geocoded address of its point and publishes it to the pin
 * state.
 */
package com.dalvevel.app.ui

import androidx.compose.runtime.MutableState
import com.dalvevel.app.AppContainer
import com.dalvevel.core.model.GeoPoint

internal suspend fun updateDroppedPinLabel(
    container: AppContainer, point: GeoPoint, droppedPin: MutableState<Pair<GeoPoint, String>?>,
) {
    // When no address is found, the coordinate text is used instead.
    val label = container.reverseGeocoder.resolve(point)?.displayText ?: point.formatCoordinate()
    droppedPin.value = point to label
}
