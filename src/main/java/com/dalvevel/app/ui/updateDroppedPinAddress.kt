/*
 * Reverse-geocodes a point and stores it, with a text label, as the dropped pin.
 */
package com.dalvevel.app.ui

import androidx.compose.runtime.MutableState
import com.dalvevel.app.AppContainer
import com.dalvevel.core.model.GeoPoint

internal suspend fun updateDroppedPinAddress(
    container: AppContainer, point: GeoPoint, droppedPin: MutableState<Pair<GeoPoint, String>?>,
) {
    val address = container.reverseGeocoder.resolve(point)
    // A null address falls back to the point's formatted coordinate.
    droppedPin.value = point to (address?.displayText ?: point.formatCoordinate())
}
