// Stand-in for MapLibre's Android map API (org.maplibre.android.*): the renderer needs native
// libraries and is not rebuilt here. Only the members the project calls. A style source by id;
// sources read from the style JSON keep their JSON object.
package org.maplibre.android.style.sources

import org.json.JSONObject

open class Source(val id: String, val json: JSONObject? = null)
