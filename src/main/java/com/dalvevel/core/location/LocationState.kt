package com.dalvevel.core.location

import com.dalvevel.core.model.GeoPoint

/**
 * État best-effort de la capture de localisation.
 */
sealed interface LocationState {

    /** Position obtenue. [stale] est vrai quand le fix est plus ancien que le seuil configuré. */
    data class Fix(
        val position: GeoPoint,
        val accuracyMeters: Float?,
        val bearingDegrees: Float?,
        val speedMetersPerSecond: Float?,
        val timestampMillis: Long,
        val stale: Boolean,
    ) : LocationState

    /** Permission de localisation absente. */
    data object PermissionDenied : LocationState

    /** Aucun fournisseur activé. */
    data object ProvidersDisabled : LocationState

    /** Aucun fournisseur ne renvoie de position (premier lancement en intérieur, etc.). */
    data object Unavailable : LocationState
}
