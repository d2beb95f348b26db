// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. It keeps the last
// GeoJSON set on it (as features of the served org.maplibre.geojson package) and its options.
// Clustering is the renderer's work and is not done here: every feature stays as it was set.
package org.maplibre.android.style.sources

import org.maplibre.android.style.expressions.Expression
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

class GeoJsonSource @JvmOverloads constructor(
    id: String,
    val options: GeoJsonOptions = GeoJsonOptions(),
) : Source(id) {
    @Volatile
    private var features: List<Feature> = emptyList()

    fun setGeoJson(features: FeatureCollection) {
        this.features = features.features().orEmpty()
    }

    fun setGeoJson(feature: Feature) {
        this.features = listOf(feature)
    }

    /** The source's features that pass [filter] (all of them for null). */
    fun querySourceFeatures(filter: Expression?): List<Feature> =
        features.filter { filter == null || filter.evaluate(it, 0.0) == true }
}
