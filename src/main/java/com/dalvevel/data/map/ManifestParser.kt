/*
 * Turns manifest JSON text into a DataManifest, or into Invalid with a Polish message at the first
 * failed check: malformed JSON, a format other than WHERE_DATA, a missing or non-positive
 * schemaVersion, or a blank region. Success is returned otherwise. Optional sections do not fail
 * the parse. They come out null when their required key is missing or blank.
 */
package com.dalvevel.data.map

import com.dalvevel.core.model.DataManifest
import com.dalvevel.core.model.ManifestFile
import com.dalvevel.core.model.ManifestRouting
import org.json.JSONException
import org.json.JSONObject

/**
 * Parser manifestu formatu W.H.E.R.E Data.
 */
object ManifestParser {

    fun parse(json: String): ManifestParseResult {
        // A JSONException from the constructor is returned as Invalid, so malformed text never
        // escapes parse as an exception.
        val root = try {
            JSONObject(json)
        } catch (e: JSONException) {
            return ManifestParseResult.Invalid("Niepoprawny JSON: ${e.message}")
        }

        val format = root.optString("format")
        if (format != "WHERE_DATA") {
            return ManifestParseResult.Invalid("Nieznany format pakietu: '$format'")
        }

        // The default of -1 makes a missing key fail the same check as an explicit 0 or a negative
        // number.
        val schemaVersion = root.optInt("schemaVersion", -1)
        if (schemaVersion <= 0) {
            return ManifestParseResult.Invalid("Brak poprawnego schemaVersion")
        }

        val region = root.optString("region")
        if (region.isBlank()) {
            return ManifestParseResult.Invalid("Brak regionu w manifescie")
        }

        val manifest = DataManifest(
            format = format,
            schemaVersion = schemaVersion,
            region = region,
            generated = root.optStringOrNull("generated"),
            osmDataDate = root.optStringOrNull("osmDataDate"),
            map = root.optJSONObject("map")?.toManifestFile(),
            poi = root.optJSONObject("poi")?.toManifestFile(),
            routing = root.optJSONObject("routing")?.let { r ->
                r.optStringOrNull("directory")?.let {
                    ManifestRouting(
                        directory = it,
                        version = r.optInt("version", 1),
                        engine = r.optStringOrNull("engine"),
                        file = r.optStringOrNull("file"),
                    )
                }
            },
        )
        return ManifestParseResult.Success(manifest)
    }

    private fun JSONObject.toManifestFile(): ManifestFile? {
        // A section without a non-blank file is dropped, and a missing size becomes 0.
        val file = optStringOrNull("file") ?: return null
        return ManifestFile(
            file = file,
            sha256 = optStringOrNull("sha256"),
            size = optLong("size", 0L),
        )
    }

    /**
     * The has/isNull guard stops a JSON null from coming back as the text "null", and takeIf turns
     * blank values into null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
}
