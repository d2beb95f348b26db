/*
 * Reads the device position through Android's LocationManager, either as a single last-known fix
 * or as a cold Flow of LocationState values. Both paths first require a fine or coarse permission
 * grant, and they turn a SecurityException into PermissionDenied. They query only the GPS and
 * network providers that the device lists. The flow may emit the current fix before it registers
 * one shared listener on every listed provider, and it removes that listener when collection ends.
 * Every Location passes through toFix, which marks it stale using the configured age threshold.
 */
package com.dalvevel.core.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.dalvevel.core.model.GeoPoint
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Accès best-effort aux [LocationManager] Android. Les providers absents du device sont
 * ignorés sans exception ; l'absence totale de permission renvoie explicitement
 * [LocationState.PermissionDenied] ; un fix plus vieux que [staleThresholdMillis] est marqué
 * [LocationState.Fix.stale]. Aucun envoi réseau.
 * Responsabilité unique : capture de localisation (lecture device uniquement).
 *
 * @param context Contexte applicatif servant à vérifier les permissions et résoudre le service.
 * @param staleThresholdMillis Âge du fix au-delà duquel il est annoncé périmé.
 */
class AndroidLocationRepository(
    private val context: Context,
    private val staleThresholdMillis: Long = DEFAULT_STALE_THRESHOLD_MILLIS,
) : LocationRepository {

    private val locationManager: LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Picks the newest GPS or network last-known location by timestamp. For example, GPS at time
     * 1000 and network at 4000 yields the network fix. It returns Unavailable when no listed
     * provider holds a location.
     */
    override fun lastKnownLocation(): LocationState {
        if (!hasPermission()) return LocationState.PermissionDenied
        return try {
            val best = locationManager
                .let { manager ->
                    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                        .filter { it in manager.allProviders }
                        .mapNotNull { manager.getLastKnownLocation(it) }
                        .maxByOrNull(Location::getTime)
                }
            best?.toFix() ?: LocationState.Unavailable
        } catch (_: SecurityException) {
            LocationState.PermissionDenied
        }
    }

    @SuppressLint("MissingPermission")
    override fun locationUpdates(mode: LocationAccuracyMode): Flow<LocationState> = callbackFlow {
        if (!hasPermission()) {
            trySend(LocationState.PermissionDenied)
            close()
            return@callbackFlow
        }
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in locationManager.allProviders }
        // Disabled providers still get the listener below. This only signals the state to the
        // collector and keeps the flow open.
        if (providers.none { locationManager.isProviderEnabled(it) }) {
            trySend(LocationState.ProvidersDisabled)
        }
        // Each mode maps to a minimum interval in milliseconds and a minimum distance in metres.
        // NAVIGATION uses 1000 ms and 0 m, so movement does not filter its updates.
        val (minTimeMs, minDistanceM) = when (mode) {
            LocationAccuracyMode.LOW_POWER -> 30_000L to 100f
            LocationAccuracyMode.BALANCED -> 5_000L to 10f
            LocationAccuracyMode.NAVIGATION -> 1_000L to 0f
        }
        lastKnownLocation().let { if (it is LocationState.Fix) trySend(it) }

        // One listener serves every provider, so the single removeUpdates in awaitClose detaches
        // it from all of them.
        val listener = LocationListener { location -> trySend(location.toFix()) }
        try {
            providers.forEach { provider ->
                locationManager.requestLocationUpdates(
                    provider, minTimeMs, minDistanceM, listener, Looper.getMainLooper()
                )
            }
        } catch (_: SecurityException) {
            // A failed registration ends the flow with PermissionDenied instead of throwing into
            // the collector.
            trySend(LocationState.PermissionDenied)
            close()
            return@callbackFlow
        }
        awaitClose { locationManager.removeUpdates(listener) }
    }

    /**
     * Staleness uses a strict comparison with the default 30000 ms threshold. A fix 45 s old is
     * stale, while one exactly 30 s old is not.
     */
    private fun Location.toFix(): LocationState.Fix =
        LocationState.Fix(
            position = GeoPoint(lat = latitude, lon = longitude),
            accuracyMeters = if (hasAccuracy()) accuracy else null,
            bearingDegrees = if (hasBearing()) bearing else null,
            speedMetersPerSecond = if (hasSpeed()) speed else null,
            timestampMillis = time,
            stale = System.currentTimeMillis() - time > staleThresholdMillis,
        )

    /**
     * Either a fine or a coarse grant is enough, so with coarse alone the fixes can be
     * approximate.
     */
    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    private companion object {
        /**
         * Default age in milliseconds (30 s) beyond which toFix marks a fix stale.
         */
        const val DEFAULT_STALE_THRESHOLD_MILLIS = 30_000L
    }
}
