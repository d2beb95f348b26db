/*
 * A manifest parse outcome: either a parsed manifest, or a rejection carrying a reason.
 */
package com.dalvevel.data.map

import com.dalvevel.core.model.DataManifest

sealed interface ManifestParseResult {
    data class Success(val manifest: DataManifest) : ManifestParseResult
    data class Invalid(val reason: String) : ManifestParseResult
}
