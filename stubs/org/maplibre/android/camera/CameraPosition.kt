// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. Where the camera looks.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
    @JvmField val bearing: Double,
) {
    override fun toString(): String = "Target: $target, Zoom:$zoom, Bearing:$bearing, Tilt:$tilt"

    class Builder(previous: CameraPosition) {
        private var target = previous.target
        private var zoom = previous.zoom
        private var tilt = previous.tilt
        private var bearing = previous.bearing

        fun target(location: LatLng?): Builder = apply { target = location }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        fun bearing(bearing: Double): Builder = apply { this.bearing = bearing }
        fun build(): CameraPosition = CameraPosition(target, zoom, tilt, bearing)
    }
}
