// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. A style keeps its JSON,
// the sources and layers read from it and those added later (in paint order), and its images.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.PropertyValue
import org.maplibre.android.style.sources.Source

class Style private constructor(private val json: String) {
    private val sources = LinkedHashMap<String, Source>()
    private val layers = ArrayList<Layer>()
    private val images = LinkedHashMap<String, Bitmap>()

    init {
        val root = JSONObject(json)
        root.optJSONObject("sources")?.let { src ->
            src.keys().forEach { id -> sources[id] = Source(id, src.getJSONObject(id)) }
        }
        val list = root.optJSONArray("layers") ?: JSONArray()
        for (i in 0 until list.length()) {
            val spec = list.getJSONObject(i)
            val layer = Layer(spec.getString("id"), spec.optString("source").takeIf { it.isNotEmpty() })
            for (group in listOf("layout", "paint")) {
                val props = spec.optJSONObject(group) ?: continue
                props.keys().forEach { name -> layer.setProperties(PropertyValue(name, props.get(name))) }
            }
            layers += layer
        }
    }

    fun getJson(): String = json

    fun getSources(): List<Source> = sources.values.toList()

    fun getLayers(): List<Layer> = layers.toList()

    fun getSource(id: String): Source? = sources[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    fun addSource(source: Source) {
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    @Suppress("UNCHECKED_CAST")
    fun <T : Layer> getLayerAs(id: String): T? = getLayer(id) as T?

    /** Adds [layer] on top of the others. */
    fun addLayer(layer: Layer) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layers += layer
    }

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun getImage(id: String): Bitmap? = images[id]

    class Builder {
        private var json: String? = null

        fun fromJson(styleJson: String): Builder = apply { json = styleJson }

        internal fun build(): Style = Style(checkNotNull(json) { "no style JSON" })
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
