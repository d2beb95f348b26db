/*
 * Builds MapLibre GeoJSON sources and style layers for contours, trails, the route, region
 * outlines, traffic events, clustered POIs, the user-location dot and a vehicle icon, then
 * refreshes them from app data. installOverlayLayers has to run on each new style before any
 * update call. Every update method looks up its source through map.style and returns silently when
 * the style or source is absent. Otherwise it replaces the source's whole GeoJSON. Layers read the
 * feature properties that the update methods write ("major", "colour", "active", "label",
 * "blocking"), plus the count properties that clustering adds. The vehicle layer draws from the
 * location source, so it moves with the location dot.
 */
package com.dalvevel.feature.map

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.dalvevel.core.database.ContourLine
import com.dalvevel.core.database.TrailSegment
import com.dalvevel.core.location.LocationState
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.PoiSummary
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingProfile
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonOptions
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Imperative GeoJSON/layer plumbing for the map overlays: POIs, trails,
 * the route line, region outlines, traffic events, contours and the
 * user-location dot.
 *
 * All sources are created once per style ([installOverlayLayers]);
 * updates just swap the source's GeoJSON.
 */
object MapOverlays {

    /**
     * Source and layer ids must be unique within a style; the install step tests for the source id
     * so that it never adds the same group twice.
     */
    const val POI_SOURCE = "where-poi-source"
    const val POI_LAYER = "where-poi-layer"

    /** Cluster tuning for the POI source. */
    private const val CLUSTER_MAX_ZOOM = 14
    /**
     * Points within this many pixels of each other merge into one cluster, up to CLUSTER_MAX_ZOOM;
     * past zoom 14 each POI is drawn on its own.
     */
    private const val CLUSTER_RADIUS_PX = 55
    const val POI_CLUSTER_LAYER = "where-poi-cluster"
    private const val POI_CLUSTER_COUNT_LAYER = "where-poi-cluster-count"

    private const val TRAILS_SOURCE = "where-trails-source"
    const val TRAILS_LAYER = "where-trails-layer"
    private const val TRAILS_CASING_LAYER = "where-trails-casing"

    private const val ROUTE_SOURCE = "where-route-source"
    private const val ROUTE_LAYER = "where-route-layer"
    private const val ROUTE_CASING_LAYER = "where-route-casing"

    private const val REGIONS_SOURCE = "where-regions-source"
    private const val REGIONS_LAYER = "where-regions-layer"
    private const val REGIONS_LABEL_LAYER = "where-regions-label"

    private const val REGION_ACTIVE = "#3b6ecc"
    private const val REGION_INACTIVE = "#9aa4b2"

    private const val TRAFFIC_SOURCE = "where-traffic-source"
    private const val TRAFFIC_LINE_LAYER = "where-traffic-line"
    private const val TRAFFIC_POINT_LAYER = "where-traffic-point"

    private const val TRAFFIC_WARN = "#e8590c"
    private const val TRAFFIC_CLOSED = "#c92a2a"

    private const val LOCATION_SOURCE = "where-location-source"
    private const val LOCATION_LAYER = "where-location-layer"
    private const val LOCATION_ACCURACY_LAYER = "where-location-accuracy"

    private const val VEHICLE_LAYER = "where-vehicle-layer"
    private const val IMAGE_CAR = "where-vehicle-car"
    private const val IMAGE_BIKE = "where-vehicle-bike"
    private const val IMAGE_WALK = "where-vehicle-walk"
    /**
     * Drawables are rasterised to a 96×96 bitmap, so at VEHICLE_BASE_SIZE the icon draws at about
     * 48 px, and with pulse 1 it draws at 0.64 × 96 ≈ 61 px.
     */
    private const val VEHICLE_IMAGE_PX = 96
    private const val VEHICLE_BASE_SIZE = 0.5f
    private const val VEHICLE_PULSE_RANGE = 0.14f

    private const val CONTOURS_SOURCE = "where-contours-source"
    private const val CONTOURS_LAYER = "where-contours-layer"
    private const val CONTOURS_MAJOR_LAYER = "where-contours-major"

    /** Trail colour name → map stroke. Colours can also be raw hex ("#..."). */
    private val TRAIL_COLOURS = mapOf(
        "red" to "#d33232",
        "blue" to "#2f6fd0",
        "green" to "#2f9e44",
        "yellow" to "#e8b62c",
        "black" to "#2b2b2b",
        "white" to "#f2f2f2",
        "orange" to "#e8802c",
        "brown" to "#8a5a2b",
        "purple" to "#8a4fbd",
        "gray" to "#7a7a7a",
    )

    /**
     * Resolves a trail colour to a hex string in three cases: null falls back to the default
     * brown; anything starting with "#" passes through unchecked; other names go through
     * TRAIL_COLOURS, which is case-sensitive, so "red" gives "#d33232" while "Red" falls back to
     * "#9a6b3f".
     */
    fun trailColourHex(colour: String?): String = when {
        colour == null -> "#9a6b3f"
        colour.startsWith("#") -> colour
        else -> TRAIL_COLOURS[colour] ?: "#9a6b3f"
    }

    /**
     * Adds every overlay source and its layers to [style], skipping any
     * group whose source is already present.
     */
    fun installOverlayLayers(style: Style) {
        // Each group is guarded only by its source: if the source already exists, its layers are
        // assumed to exist too, which makes repeat calls on the same style no-ops. Layers stack in
        // the order they are added, so contours end up lowest and the location dot highest.
        if (style.getSource(CONTOURS_SOURCE) == null) {
            style.addSource(GeoJsonSource(CONTOURS_SOURCE))
            // Thin minors fade in first as you zoom, then the warmer
            // majors — so a low zoom reads as a light tan mesh that
            // gives way to a legible hill silhouette as you dive in.
            style.addLayer(
                LineLayer(CONTOURS_LAYER, CONTOURS_SOURCE).apply {
                    // "major" is the boolean that updateContours writes on every contour, so this
                    // filter keeps the minor lines and the next layer keeps the majors.
                    setFilter(Expression.not(Expression.get("major")))
                    withProperties(
                        PropertyFactory.lineColor("#96795a"),
                        PropertyFactory.lineWidth(
                            zoomWidth(far = 0.25f, mid = 0.4f, near = 0.6f)
                        ),
                        PropertyFactory.lineOpacity(zoomOpacity(far = 0.28f, near = 0.5f)),
                    )
                },
            )
            // The majors go in after the minors so they draw on top where the two overlap. At zoom
            // 12 their opacity is 0.5 + (0.75 − 0.5) × 2/4 = 0.625.
            style.addLayer(
                LineLayer(CONTOURS_MAJOR_LAYER, CONTOURS_SOURCE).apply {
                    setFilter(Expression.get("major"))
                    withProperties(
                        PropertyFactory.lineColor("#7a5c3a"),
                        PropertyFactory.lineWidth(
                            zoomWidth(far = 0.6f, mid = 0.9f, near = 1.3f)
                        ),
                        PropertyFactory.lineOpacity(zoomOpacity(far = 0.5f, near = 0.75f)),
                    )
                },
            )
        }
        // updateTrails always sets "colour" to a hex string through trailColourHex, so the data
        // expression below always finds a value to use.
        if (style.getSource(TRAILS_SOURCE) == null) {
            // Single source; the stroke takes the feature's own colour
            // via a data expression over a white casing.
            style.addSource(GeoJsonSource(TRAILS_SOURCE))
            // The casing is added first and is wider (5.5 vs 2.6), so about 1.5 px of white shows
            // on each side of the coloured stroke.
            style.addLayer(
                LineLayer(TRAILS_CASING_LAYER, TRAILS_SOURCE).withProperties(
                    PropertyFactory.lineColor("#ffffff"),
                    PropertyFactory.lineWidth(5.5f),
                    PropertyFactory.lineOpacity(0.65f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                ),
            )
            style.addLayer(
                LineLayer(TRAILS_LAYER, TRAILS_SOURCE).withProperties(
                    PropertyFactory.lineColor(Expression.get("colour")),
                    PropertyFactory.lineWidth(2.6f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                ),
            )
        }
        // The colours set here stay only until setRouteStyle recolours the route and casing layers
        // by profile.
        if (style.getSource(ROUTE_SOURCE) == null) {
            style.addSource(GeoJsonSource(ROUTE_SOURCE))
            // The casing is added before the route line so the 9 px dark stroke sits under the 6
            // px line and frames it.
            style.addLayer(
                LineLayer(ROUTE_CASING_LAYER, ROUTE_SOURCE).withProperties(
                    PropertyFactory.lineColor("#1d3f7a"),
                    PropertyFactory.lineWidth(9f),
                    PropertyFactory.lineOpacity(0.9f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                ),
            )
            style.addLayer(
                LineLayer(ROUTE_LAYER, ROUTE_SOURCE).withProperties(
                    PropertyFactory.lineColor("#3b6ecc"),
                    PropertyFactory.lineWidth(6f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                ),
            )
        }
        // Outlines come from updateRegionOutlines as closed LineStrings, so only an edge is drawn
        // and no fill.
        if (style.getSource(REGIONS_SOURCE) == null) {
            style.addSource(GeoJsonSource(REGIONS_SOURCE))
            // Thin dashed outline of each region's bounds.
            // Blue when it's the active map, grey otherwise.
            style.addLayer(
                LineLayer(REGIONS_LAYER, REGIONS_SOURCE).withProperties(
                    PropertyFactory.lineColor(
                        Expression.match(
                            Expression.get("active"),
                            Expression.literal(REGION_INACTIVE),
                            Expression.stop(true, REGION_ACTIVE),
                        ),
                    ),
                    PropertyFactory.lineWidth(
                        Expression.match(
                            Expression.get("active"),
                            Expression.literal(1.2f),
                            Expression.stop(true, 2.2f),
                        ),
                    ),
                    PropertyFactory.lineDasharray(arrayOf(3f, 2f)),
                    // Fade the whole overlay out as you zoom in.
                    PropertyFactory.lineOpacity(
                        Expression.interpolate(
                            Expression.linear(), Expression.zoom(),
                            Expression.stop(3, Expression.literal(0.9f)),
                            Expression.stop(8, Expression.literal(0.5f)),
                            Expression.stop(10, Expression.literal(0.0f)),
                        ),
                    ),
                ),
            )
            // Along-the-line region name. Fades with the line above.
            style.addLayer(
                SymbolLayer(REGIONS_LABEL_LAYER, REGIONS_SOURCE).withProperties(
                    PropertyFactory.textField(Expression.get("label")),
                    PropertyFactory.textFont(arrayOf("noto-b")),
                    PropertyFactory.textSize(12f),
                    PropertyFactory.textColor(REGION_ACTIVE),
                    PropertyFactory.textAllowOverlap(false),
                    PropertyFactory.symbolPlacement("line"),
                    PropertyFactory.textOpacity(
                        Expression.interpolate(
                            Expression.linear(), Expression.zoom(),
                            Expression.stop(3, Expression.literal(1.0f)),
                            Expression.stop(8, Expression.literal(0.6f)),
                            Expression.stop(10, Expression.literal(0.0f)),
                        ),
                    ),
                ),
            )
        }
        // One source holds both kinds of event; the geometry-type filters send Points to the
        // circle layer and LineStrings to the dashed line layer. updateTraffic decides the type
        // from the point count.
        if (style.getSource(TRAFFIC_SOURCE) == null) {
            style.addSource(GeoJsonSource(TRAFFIC_SOURCE))
            // Line events: dashed red/orange stroke over the road.
            style.addLayer(
                LineLayer(TRAFFIC_LINE_LAYER, TRAFFIC_SOURCE).apply {
                    // This filter matches only "LineString", so any multi-part geometry in this
                    // source would not be drawn by either layer.
                    setFilter(
                        Expression.eq(Expression.geometryType(), "LineString"),
                    )
                    withProperties(
                        PropertyFactory.lineColor(
                            Expression.match(
                                Expression.get("blocking"),
                                Expression.literal(TRAFFIC_WARN),
                                Expression.stop(true, TRAFFIC_CLOSED),
                            ),
                        ),
                        PropertyFactory.lineWidth(7f),
                        PropertyFactory.lineOpacity(0.85f),
                        PropertyFactory.lineDasharray(arrayOf(2f, 1.5f)),
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    )
                },
            )
            // Point events: small coloured circle with a white stroke.
            style.addLayer(
                CircleLayer(TRAFFIC_POINT_LAYER, TRAFFIC_SOURCE).apply {
                    setFilter(Expression.eq(Expression.geometryType(), "Point"))
                    withProperties(
                        PropertyFactory.circleRadius(9f),
                        PropertyFactory.circleColor(
                            Expression.match(
                                Expression.get("blocking"),
                                Expression.literal(TRAFFIC_WARN),
                                Expression.stop(true, TRAFFIC_CLOSED),
                            ),
                        ),
                        PropertyFactory.circleStrokeColor("#ffffff"),
                        PropertyFactory.circleStrokeWidth(2f),
                    )
                },
            )
        }
        // With clustering on, MapLibre replaces grouped points with cluster features that carry
        // "point_count" and "point_count_abbreviated"; single POIs keep only the properties from
        // updatePois.
        if (style.getSource(POI_SOURCE) == null) {
            // Cluster up to CLUSTER_MAX_ZOOM; above the threshold
            // individual POIs render.
            style.addSource(
                GeoJsonSource(
                    POI_SOURCE,
                    GeoJsonOptions()
                        .withCluster(true)
                        .withClusterMaxZoom(CLUSTER_MAX_ZOOM)
                        .withClusterRadius(CLUSTER_RADIUS_PX),
                ),
            )
            // One predicate, shared by all three POI layers. It is true only for cluster features,
            // so the cluster layers and the single-POI layer never draw the same feature.
            val clustered = Expression.has("point_count")
            // Cluster blob: sized and colour-graded by point count so
            // small and large clusters look distinguishable at a glance.
            style.addLayer(
                CircleLayer(POI_CLUSTER_LAYER, POI_SOURCE).apply {
                    setFilter(clustered)
                    // step picks the value of the highest stop not above the count. For example, 9
                    // points give radius 14 and "#e08a5f", 75 points give 23 and "#d3542e", and
                    // 200 or more give 28 and "#a83a1c".
                    withProperties(
                        PropertyFactory.circleRadius(
                            Expression.step(
                                Expression.get("point_count"),
                                Expression.literal(14f),
                                Expression.stop(10, 18f),
                                Expression.stop(50, 23f),
                                Expression.stop(200, 28f),
                            ),
                        ),
                        PropertyFactory.circleColor(
                            Expression.step(
                                Expression.get("point_count"),
                                Expression.literal("#e08a5f"),
                                Expression.stop(50, "#d3542e"),
                                Expression.stop(200, "#a83a1c"),
                            ),
                        ),
                        PropertyFactory.circleOpacity(0.92f),
                        PropertyFactory.circleStrokeColor("#ffffff"),
                        PropertyFactory.circleStrokeWidth(2f),
                    )
                },
            )
            // Small numeric label on each cluster (count, abbreviated:
            // 1.2k, 3.4k...).
            style.addLayer(
                SymbolLayer(POI_CLUSTER_COUNT_LAYER, POI_SOURCE).apply {
                    // Overlap is allowed so the count label always shows on its blob and is never
                    // dropped by collision checks.
                    setFilter(clustered)
                    withProperties(
                        PropertyFactory.textField(Expression.get("point_count_abbreviated")),
                        PropertyFactory.textFont(arrayOf("noto-b")),
                        PropertyFactory.textSize(12f),
                        PropertyFactory.textColor("#ffffff"),
                        PropertyFactory.textAllowOverlap(true),
                    )
                },
            )
            // Individual POIs (only render where the source isn't
            // clustering). Filter is the negation of the cluster filter.
            style.addLayer(
                CircleLayer(POI_LAYER, POI_SOURCE).apply {
                    setFilter(Expression.not(clustered))
                    withProperties(
                        PropertyFactory.circleRadius(7f),
                        PropertyFactory.circleColor("#d3542e"),
                        PropertyFactory.circleOpacity(0.9f),
                        PropertyFactory.circleStrokeColor("#ffffff"),
                        PropertyFactory.circleStrokeWidth(1.6f),
                    )
                },
            )
        }
        // Both circles use fixed screen radii (18 px for the ring, 7 px for the dot), so the ring
        // size does not depend on any accuracy value. The vehicle layer also reads from this
        // source.
        if (style.getSource(LOCATION_SOURCE) == null) {
            style.addSource(GeoJsonSource(LOCATION_SOURCE))
            style.addLayer(
                CircleLayer(LOCATION_ACCURACY_LAYER, LOCATION_SOURCE).withProperties(
                    PropertyFactory.circleRadius(18f),
                    PropertyFactory.circleColor("#3b6ecc"),
                    PropertyFactory.circleOpacity(0.15f),
                ),
            )
            style.addLayer(
                CircleLayer(LOCATION_LAYER, LOCATION_SOURCE).withProperties(
                    PropertyFactory.circleRadius(7f),
                    PropertyFactory.circleColor("#3b6ecc"),
                    PropertyFactory.circleStrokeColor("#ffffff"),
                    PropertyFactory.circleStrokeWidth(2f),
                ),
            )
        }
    }

    /**
     * The whole collection is replaced on each call, so an empty list clears every POI. A null
     * name is stored as an empty string.
     */
    fun updatePois(map: MapLibreMap, pois: List<PoiSummary>) {
        val source = map.style?.getSourceAs<GeoJsonSource>(POI_SOURCE) ?: return
        source.setGeoJson(
            FeatureCollection.fromFeatures(
                pois.map { poi ->
                    Feature.fromGeometry(Point.fromLngLat(poi.position.lon, poi.position.lat)).apply {
                        addNumberProperty("poiId", poi.id)
                        addStringProperty("name", poi.name.orEmpty())
                        addNumberProperty("cat", poi.category.id)
                    }
                },
            ),
        )
    }

    /**
     * Show/hide the terrain layer, if the style has one.
     */
    fun setTerrainVisible(map: MapLibreMap, visible: Boolean) {
        // Uses the terrain layer id kept in MapStyles, and does nothing when the current style has
        // no such layer.
        val layer = map.style?.getLayer(MapStyles.TERRAIN_LAYER_ID) ?: return
        layer.setProperties(
            PropertyFactory.visibility(
                if (visible) Property.VISIBLE else Property.NONE,
            ),
        )
    }

    fun updateTrails(map: MapLibreMap, trails: List<TrailSegment>) {
        val source = map.style?.getSourceAs<GeoJsonSource>(TRAILS_SOURCE) ?: return
        // A GeoJSON LineString needs at least two positions, so trails with zero or one point are
        // dropped and never reach the source.
        val features = trails.mapNotNull { trail ->
            if (trail.geometry.size < 2) return@mapNotNull null
            Feature.fromGeometry(
                LineString.fromLngLats(
                    trail.geometry.map { Point.fromLngLat(it.lon, it.lat) },
                ),
            ).apply {
                addNumberProperty("trailId", trail.id)
                // Stores the resolved hex rather than the raw name, which is what the trails
                // layer's colour expression reads.
                addStringProperty("colour", trailColourHex(trail.colour))
                addStringProperty("name", trail.name.orEmpty())
                addStringProperty("ref", trail.ref.orEmpty())
                addNumberProperty("activity", trail.activity.id)
            }
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /**
     * Paint every region's outline. Each outline's bounds become a
     * closed rectangle; the active flag decides the colour.
     */
    fun updateRegionOutlines(
        map: MapLibreMap,
        outlines: List<RegionOutline>,
    ) {
        val source = map.style?.getSourceAs<GeoJsonSource>(REGIONS_SOURCE) ?: return
        val features = outlines.map { o ->
            val b = o.bounds
            // Five points trace the four corners counter-clockwise from south-west and return to
            // the start, closing the outline. For bounds lon 19–21 and lat 51–53 the path is
            // (19,51) (21,51) (21,53) (19,53) (19,51).
            val ring = listOf(
                Point.fromLngLat(b.minLon, b.minLat),
                Point.fromLngLat(b.maxLon, b.minLat),
                Point.fromLngLat(b.maxLon, b.maxLat),
                Point.fromLngLat(b.minLon, b.maxLat),
                Point.fromLngLat(b.minLon, b.minLat),
            )
            Feature.fromGeometry(LineString.fromLngLats(ring)).apply {
                // The label is what the symbol layer places along the outline. "active" picks the
                // colour and width in the line layer.
                addStringProperty("label", regionLabel(o.region))
                addBooleanProperty("active", o.active)
            }
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /** Display name of a region id: "mazowieckie" gives "Mazowieckie". */
    fun regionLabel(region: String): String = region.replaceFirstChar { it.titlecase() }

    /**
     * Each event is a geometry paired with its blocking flag: true draws in the closed red,
     * anything else in the warning orange.
     */
    fun updateTraffic(
        map: MapLibreMap,
        events: List<Pair<List<GeoPoint>, Boolean>>,
    ) {
        val source = map.style?.getSourceAs<GeoJsonSource>(TRAFFIC_SOURCE) ?: return
        // Empty geometries are skipped, a single point becomes a Point for the circle layer, and
        // two or more points become a LineString for the dashed layer.
        val features = events.mapNotNull { (geometry, blocking) ->
            if (geometry.isEmpty()) return@mapNotNull null
            val geo = if (geometry.size == 1) {
                Point.fromLngLat(geometry[0].lon, geometry[0].lat)
            } else {
                LineString.fromLngLats(
                    geometry.map { Point.fromLngLat(it.lon, it.lat) },
                )
            }
            Feature.fromGeometry(geo).apply {
                addBooleanProperty("blocking", blocking)
            }
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /**
     * As with trails, contours with fewer than two points are dropped. The "major" flag decides
     * which of the two contour layers draws each line.
     */
    fun updateContours(map: MapLibreMap, contours: List<ContourLine>) {
        val source = map.style?.getSourceAs<GeoJsonSource>(CONTOURS_SOURCE) ?: return
        val features = contours.mapNotNull { contour ->
            if (contour.geometry.size < 2) return@mapNotNull null
            Feature.fromGeometry(
                LineString.fromLngLats(
                    contour.geometry.map { Point.fromLngLat(it.lon, it.lat) },
                ),
            ).apply {
                addNumberProperty("ele", contour.elevation)
                addBooleanProperty("major", contour.major)
            }
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /**
     * A pair of colours applied together, so the route line and its darker casing always change as
     * a set.
     */
    private data class RouteColours(val line: String, val casing: String)

    private val ROUTE_CAR = RouteColours(line = "#2f6fd0", casing = "#1d3f7a")
    private val ROUTE_CAR_PLANNED = RouteColours(line = "#7b3fbf", casing = "#4a1f7a")
    private val ROUTE_WALK = RouteColours(line = "#2f9e44", casing = "#175c27")
    private val ROUTE_BIKE = RouteColours(line = "#7a4a1c", casing = "#432708")

    /**
     * Recolour the route layer to match the profile + state: violet for
     * a planned car preview, blue for an active car route, green for
     * walking and brown for cycling.
     */
    fun setRouteStyle(map: MapLibreMap, profile: RoutingProfile?, planned: Boolean) {
        val style = map.style ?: return
        /**
         * Walk and bicycle are checked before the planned flag, so planned only changes the colour
         * for car or null profiles. For example, (WALK, true) gives green, while (CAR, true) and
         * (null, true) both give violet.
         */
        val colours = when {
            profile == RoutingProfile.WALK -> ROUTE_WALK
            profile == RoutingProfile.BICYCLE -> ROUTE_BIKE
            planned -> ROUTE_CAR_PLANNED
            else -> ROUTE_CAR
        }
        /**
         * Each layer is recoloured only if it is found, so calling this before
         * installOverlayLayers does nothing.
         */
        style.getLayerAs<LineLayer>(ROUTE_LAYER)?.setProperties(
            PropertyFactory.lineColor(colours.line),
        )
        style.getLayerAs<LineLayer>(ROUTE_CASING_LAYER)?.setProperties(
            PropertyFactory.lineColor(colours.casing),
        )
    }

    /**
     * Draw (or clear) the active route polyline.
     */
    fun updateRoute(map: MapLibreMap, route: RouteResult?) {
        val source = map.style?.getSourceAs<GeoJsonSource>(ROUTE_SOURCE) ?: return
        // A null route or one with fewer than two points clears the line by setting an empty
        // collection.
        if (route == null || route.geometry.size < 2) {
            source.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
            return
        }
        val line = LineString.fromLngLats(
            route.geometry.map { Point.fromLngLat(it.lon, it.lat) },
        )
        // A single Feature is set directly rather than wrapped in a collection; the source accepts
        // either.
        source.setGeoJson(Feature.fromGeometry(line))
    }

    /**
     * Install the vehicle symbol layer — three icons (car / bike / walk)
     * rendered from the drawables, picked by [setVehicleMarker]. The
     * layer draws from the user-location source and starts hidden.
     */
    fun installVehicleMarker(style: Style, context: Context) {
        // Guarded by the layer id, so repeat calls on the same style do not add the images or the
        // layer again.
        if (style.getLayer(VEHICLE_LAYER) != null) return
        mapOf(
            IMAGE_CAR to R.drawable.ic_profile_car,
            IMAGE_BIKE to R.drawable.ic_profile_bike,
            IMAGE_WALK to R.drawable.ic_profile_walk,
        ).forEach { (name, resId) ->
            val drawable = ContextCompat.getDrawable(context, resId) ?: return@forEach
            style.addImage(name, drawable.toBitmap(VEHICLE_IMAGE_PX, VEHICLE_IMAGE_PX))
        }
        // The layer shares the location source, so the icon sits on the same point as the dot set
        // by updateUserPosition. It stays hidden until setVehicleMarker receives a non-null
        // profile.
        style.addLayer(
            SymbolLayer(VEHICLE_LAYER, LOCATION_SOURCE).withProperties(
                PropertyFactory.iconImage(IMAGE_CAR),
                PropertyFactory.iconSize(VEHICLE_BASE_SIZE),
                // Keep the icon aligned to the screen when the map rotates.
                PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_VIEWPORT),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.visibility(Property.NONE),
            ),
        )
    }

    /**
     * Show the vehicle marker with the icon matching [profile], or hide
     * it when [profile] is null.
     *
     * [pulse] scales the extra size added on top of the base icon size;
     * the default `0f` shows the icon at its base size.
     */
    fun setVehicleMarker(
        map: MapLibreMap,
        profile: RoutingProfile?,
        pulse: Float = 0f,
    ) {
        // Returns early when there is no style or the vehicle layer has not been installed, so the
        // marker stays as it was.
        val style = map.style ?: return
        val layer = style.getLayerAs<SymbolLayer>(VEHICLE_LAYER) ?: return
        if (profile == null) {
            layer.setProperties(PropertyFactory.visibility(Property.NONE))
            return
        }
        // The when covers all three profiles with no else, so a new RoutingProfile value would not
        // compile here until it is given an icon.
        val image = when (profile) {
            RoutingProfile.CAR -> IMAGE_CAR
            RoutingProfile.BICYCLE -> IMAGE_BIKE
            RoutingProfile.WALK -> IMAGE_WALK
        }
        // The size is linear in pulse: 0 gives 0.5, 0.5 gives 0.5 + 0.14 × 0.5 = 0.57, and 1 gives
        // 0.64. Nothing limits pulse, so values above 1 grow the icon further.
        layer.setProperties(
            PropertyFactory.visibility(Property.VISIBLE),
            PropertyFactory.iconImage(image),
            PropertyFactory.iconSize(VEHICLE_BASE_SIZE + VEHICLE_PULSE_RANGE * pulse),
        )
    }

    /**
     * A zoom-interpolate expression ramping a line width from
     * [far] at regional zoom to [near] at city zoom — so contour lines
     * swell as you dive in.
     */
    private fun zoomWidth(far: Float, mid: Float, near: Float): Expression =
        Expression.interpolate(
            Expression.linear(), Expression.zoom(),
            Expression.stop(10, Expression.literal(far)),
            Expression.stop(13, Expression.literal(mid)),
            Expression.stop(16, Expression.literal(near)),
        )

    /**
     * A zoom-interpolate expression fading opacity from [far] (regional)
     * to [near] (city) — contours fade in as you zoom in.
     */
    private fun zoomOpacity(far: Float, near: Float): Expression =
        Expression.interpolate(
            Expression.linear(), Expression.zoom(),
            Expression.stop(10, Expression.literal(far)),
            Expression.stop(14, Expression.literal(near)),
        )

    /**
     * A null fix clears the dot and ring just as a null position does, because the call passes
     * fix?.position straight through.
     */
    fun updateUserLocation(map: MapLibreMap, fix: LocationState.Fix?) {
        updateUserPosition(map, fix?.position)
    }

    /**
     * Paint the user-location dot + accuracy ring from a bare position
     * instead of a [LocationState.Fix]; a null position clears it.
     */
    fun updateUserPosition(map: MapLibreMap, position: GeoPoint?) {
        // Returns silently if the style is not ready or the location source was never installed.
        val source =
            map.style?.getSourceAs<GeoJsonSource>(LOCATION_SOURCE) ?: return
        // Setting an empty collection removes the dot and ring together, and also empties the
        // vehicle layer, which reads from the same source.
        if (position == null) {
            source.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
            return
        }
        source.setGeoJson(
            Feature.fromGeometry(Point.fromLngLat(position.lon, position.lat)),
        )
    }
}
