// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. It holds the style and
// the camera, answers the Web-Mercator projection of its MapView and feature queries at a screen
// point over the GeoJSON sources, as the renderer would for what it draws.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import kotlin.math.hypot

class MapLibreMap internal constructor(internal val mapView: MapView) {
    private val idleListeners = ArrayList<OnCameraIdleListener>()

    var style: Style? = null
        private set

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
        private set

    val projection = Projection(this)

    init {
        lastCreated = this
    }

    /** Loads the style at once (nothing to fetch) and hands it to [callback]. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = builder.build()
        style = loaded
        callback.onStyleLoaded(loaded)
    }

    fun moveCamera(update: CameraUpdate) {
        val next = update.getCameraPosition(this) ?: return
        cameraPosition = CameraPosition(next.target, next.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM), next.tilt, next.bearing)
        notifyCameraIdle()
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners += listener
    }

    internal fun notifyCameraIdle() {
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    /**
     * Features of the visible [layerIds] (all layers when none given) drawn at [coordinates]: those
     * passing the layer's filter whose point or line lies within the drawn radius/half width.
     * Topmost layer first.
     */
    fun queryRenderedFeatures(coordinates: PointF, vararg layerIds: String): List<Feature> {
        val style = style ?: return emptyList()
        val density = mapView.resources.displayMetrics.density
        return style.getLayers().asReversed()
            .filter { (layerIds.isEmpty() || it.id in layerIds) && it.getVisibility().value != Property.NONE }
            .flatMap { layer ->
                val source = layer.sourceId?.let { style.getSource(it) } as? GeoJsonSource ?: return@flatMap emptyList()
                val reach = density * when (val radius = layer.getProperty("circle-radius")) {
                    is Number -> radius.toFloat() + ((layer.getProperty("circle-stroke-width") as? Number)?.toFloat() ?: 0f)
                    else -> ((layer.getProperty("line-width") as? Number)?.toFloat() ?: TOUCH_DP) / 2f
                }
                source.querySourceFeatures(null).filter { feature ->
                    (layer.getFilter()?.evaluate(feature, cameraPosition.zoom) ?: true) == true &&
                        distance(feature, coordinates) <= reach
                }
            }
    }

    /** Screen distance in pixels from [point] to the feature's point or line; infinite for others. */
    private fun distance(feature: Feature, point: PointF): Float =
        when (val geometry = feature.geometry()) {
            is Point -> screen(geometry).let { hypot(it.x - point.x, it.y - point.y) }
            is LineString -> geometry.coordinates().map(::screen).zipWithNext { a, b -> segment(point, a, b) }
                .minOrNull() ?: Float.POSITIVE_INFINITY
            else -> Float.POSITIVE_INFINITY
        }

    private fun screen(p: Point): PointF = projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))

    private fun segment(p: PointF, a: PointF, b: PointF): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len = dx * dx + dy * dy
        val t = if (len == 0f) 0f else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len).coerceIn(0f, 1f)
        return hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy))
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    companion object {
        private const val MIN_ZOOM = 0.0
        private const val MAX_ZOOM = 25.5
        private const val TOUCH_DP = 16f

        /** Stand-in only: the map made last, so a test can read what was drawn. */
        @Volatile
        @JvmStatic
        var lastCreated: MapLibreMap? = null
    }
}
