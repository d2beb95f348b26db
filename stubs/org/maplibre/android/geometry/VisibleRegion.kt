// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. What the screen shows.
package org.maplibre.android.geometry

class VisibleRegion(@JvmField val latLngBounds: LatLngBounds)
