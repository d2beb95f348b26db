// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. A layer keeps its
// source id, filter and properties (by style-spec name) so a test can read what is drawn.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

open class Layer(val id: String, val sourceId: String?) {
    private val properties = LinkedHashMap<String, Any?>()

    private var filter: Expression? = null

    fun setFilter(filter: Expression) {
        this.filter = filter
    }

    fun getFilter(): Expression? = filter

    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { this.properties[it.name] = it.value }
    }

    /** Value of the property [name] ("line-color", "visibility"...), null while unset. */
    fun getProperty(name: String): Any? = properties[name]

    /** "visible" unless set to "none". */
    fun getVisibility(): PropertyValue<String> =
        PropertyValue("visibility", properties["visibility"] as? String ?: Property.VISIBLE)
}

class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { setProperties(*properties) }
}

class CircleLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): CircleLayer = apply { setProperties(*properties) }
}

class SymbolLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): SymbolLayer = apply { setProperties(*properties) }
}
