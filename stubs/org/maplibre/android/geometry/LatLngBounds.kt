// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. A box in degrees.
package org.maplibre.android.geometry

class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    override fun toString(): String = "N:$latitudeNorth; E:$longitudeEast; S:$latitudeSouth; W:$longitudeWest"

    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double): LatLngBounds =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}
