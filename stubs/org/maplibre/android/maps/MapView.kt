// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. A plain view that draws
// nothing and holds one MapLibreMap; its size is what the map's projection spans.
package org.maplibre.android.maps

import android.content.Context
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)

    /** The map is ready at once here: there is no renderer to wait for. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        callback.onMapReady(map)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new size shows another part of the map, as after a camera move.
        map.notifyCameraIdle()
    }
}
