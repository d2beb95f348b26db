// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. One layout or paint
// property of a layer: its style-spec name and its value (a constant or an Expression).
package org.maplibre.android.style.layers

class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T?) {
    override fun toString(): String = "$name: $value"
}
