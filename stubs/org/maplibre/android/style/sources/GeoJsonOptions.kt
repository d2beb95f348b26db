// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. Options kept by name.
package org.maplibre.android.style.sources

class GeoJsonOptions : HashMap<String, Any>() {
    fun withCluster(cluster: Boolean): GeoJsonOptions = apply { put("cluster", cluster) }
    fun withClusterMaxZoom(clusterMaxZoom: Int): GeoJsonOptions = apply { put("clusterMaxZoom", clusterMaxZoom) }
    fun withClusterRadius(clusterRadius: Int): GeoJsonOptions = apply { put("clusterRadius", clusterRadius) }
}
