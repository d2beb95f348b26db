package com.dalvevel.feature.map

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File

/**
 * Builds a single MapLibre style that draws a phone-local tile set offline.
 *
 * Day and night each have their own style template in assets/styles. The matching template is loaded
 * and its `{TILES_URL}`/`{GLYPHS_URL}` placeholders are replaced with a `pmtiles://`/`mbtiles://` URL
 * for the on-device tile file and an asset glyphs URL.
 */
object MapStyles {
    enum class Theme { DAY, NIGHT }

    private const val TERRAIN_SOURCE = "where-terrain"
    private const val TERRAIN_LAYER = "where-terrain-layer"

    /** Style JSON for the base [theme], or null when no usable local tile set exists. */
    fun styleJson(
        context: Context,
        theme: Theme,
        tilesFile: File?,
        terrainFile: File? = null,
        terrainVisible: Boolean = false,
    ): String? {
        if (tilesFile == null || !tilesFile.isFile) return null
        val asset = when (theme) {
            Theme.DAY -> "styles/where-day.json"
            Theme.NIGHT -> "styles/where-night.json"
        }
        val template = context.assets.open(asset).bufferedReader().use(BufferedReader::readText)
        val base = template
            .replace("{TILES_URL}", localTilesUrl(tilesFile))
            .replace("{GLYPHS_URL}", "asset://glyphs/{fontstack}/{range}.pbf")
        // A missing terrain file returns the base text unchanged, without a JSON round-trip.
        val terrain = terrainFile?.takeIf(File::isFile) ?: return base
        return withTerrain(base, terrain, terrainVisible)
    }

    /**
     * The pmtiles/mbtiles source URL for a tile archive on this device. The absolute path is embedded
     * into a URI, so backslashes are normalized to forward slashes.
     */
    fun localTilesUrl(file: File): String {
        val path = file.absolutePath.replace('\\', '/')
        return if (file.extension.equals("mbtiles", ignoreCase = true)) {
            "mbtiles://$path"
        } else {
            "pmtiles://file://$path"
        }
    }

    /**
     * Adds raster terrain as a toggleable layer rather than replacing the vector basemap. The layer is
     * inserted before the first layer whose id starts with "water", or at index 1 when there is none.
     */
    private fun withTerrain(styleJson: String, terrainFile: File, visible: Boolean): String {
        val style = JSONObject(styleJson)
        val source = JSONObject()
            .put("type", "raster")
            .put("url", localTilesUrl(terrainFile))
            .put("tileSize", 256)
        // org.json throws if the template lacks a "sources" object.
        style.getJSONObject("sources").put(TERRAIN_SOURCE, source)

        val layer = JSONObject()
            .put("id", TERRAIN_LAYER)
            .put("type", "raster")
            .put("source", TERRAIN_SOURCE)
            .put("layout", JSONObject().put("visibility", if (visible) "visible" else "none"))
            .put("paint", JSONObject().put("raster-opacity", 0.9))
        val layers = style.getJSONArray("layers")
        var index = -1
        for (candidate in 0 until layers.length()) {
            if (layers.getJSONObject(candidate).optString("id").startsWith("water")) {
                index = candidate
                break
            }
        }
        // With no water layer, terrain goes above the first layer only. With 0 or 1 layers the
        // index equals the length and the layer is appended after the loop.
        if (index < 0) index = minOf(1, layers.length())
        val rebuilt = JSONArray()
        for (candidate in 0 until layers.length()) {
            // Inserting before the candidate draws terrain beneath the water layer and everything
            // that follows it.
            if (candidate == index) rebuilt.put(layer)
            rebuilt.put(layers.getJSONObject(candidate))
        }
        // The loop never reaches an index equal to the length, so the layer is appended here
        // instead.
        if (index >= layers.length()) rebuilt.put(layer)
        style.put("layers", rebuilt)
        return style.toString()
    }

    const val TERRAIN_LAYER_ID = TERRAIN_LAYER
}
