// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. A position in degrees.
package org.maplibre.android.geometry

data class LatLng(var latitude: Double, var longitude: Double)
