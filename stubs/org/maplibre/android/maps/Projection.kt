// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. Web-Mercator screen <->
// map conversion for the map's camera (target at the view's centre, zoom, bearing; no tilt) over
// a world 512 * 2^zoom density-independent pixels wide, as MapLibre draws it.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

class Projection internal constructor(private val map: MapLibreMap) {

    fun toScreenLocation(location: LatLng): PointF {
        val camera = map.cameraPosition
        val world = worldSize()
        val centre = camera.target ?: LatLng(0.0, 0.0)
        val dx = x(location.longitude, world) - x(centre.longitude, world)
        val dy = y(location.latitude, world) - y(centre.latitude, world)
        // Turning the map by the bearing turns what lies ahead to the top of the screen.
        val a = -Math.toRadians(camera.bearing)
        return PointF(
            (map.mapView.width / 2.0 + dx * cos(a) - dy * sin(a)).toFloat(),
            (map.mapView.height / 2.0 + dx * sin(a) + dy * cos(a)).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val camera = map.cameraPosition
        val world = worldSize()
        val centre = camera.target ?: LatLng(0.0, 0.0)
        val sx = point.x - map.mapView.width / 2.0
        val sy = point.y - map.mapView.height / 2.0
        val a = Math.toRadians(camera.bearing)
        val wx = x(centre.longitude, world) + sx * cos(a) - sy * sin(a)
        val wy = y(centre.latitude, world) + sx * sin(a) + sy * cos(a)
        return LatLng(
            Math.toDegrees(atan(sinh(PI * (1 - 2 * wy / world)))),
            wx / world * 360.0 - 180.0,
        )
    }

    /** The box around the four screen corners. */
    fun getVisibleRegion(): VisibleRegion {
        val w = map.mapView.width.toFloat()
        val h = map.mapView.height.toFloat()
        val corners = listOf(PointF(0f, 0f), PointF(w, 0f), PointF(0f, h), PointF(w, h)).map(::fromScreenLocation)
        return VisibleRegion(
            LatLngBounds.from(
                corners.maxOf { it.latitude }, corners.maxOf { it.longitude },
                corners.minOf { it.latitude }, corners.minOf { it.longitude },
            ),
        )
    }

    private fun worldSize(): Double =
        512.0 * 2.0.pow(map.cameraPosition.zoom) * map.mapView.resources.displayMetrics.density

    private fun x(lon: Double, world: Double): Double = (lon + 180.0) / 360.0 * world

    private fun y(lat: Double, world: Double): Double {
        val phi = Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT))
        return (1 - ln(tan(PI / 4 + phi / 2)) / PI) / 2 * world
    }

    private companion object {
        const val MAX_LAT = 85.05112878
    }
}
