package com.dalvevel.core.location

import kotlinx.coroutines.flow.Flow

/**
 * Accès à la position de l'appareil.
 * Responsabilité unique : capture de localisation, best-effort.
 */
interface LocationRepository {

    /** Dernier fix connu, sans abonnement. */
    fun lastKnownLocation(): LocationState

    /** Flux de fixes respectant [mode] ; émet d'abord l'état courant. */
    fun locationUpdates(mode: LocationAccuracyMode): Flow<LocationState>
}
