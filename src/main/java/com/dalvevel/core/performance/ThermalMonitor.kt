package com.dalvevel.core.performance

import android.content.Context
import android.os.Build
import android.os.PowerManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Read-only access to thermal throttling information. `PowerManager.OnThermalStatusChangedListener`
 * requires API 29 ([Build.VERSION_CODES.Q]); on platforms below that, or for device-specific
 * reasons, every method on this class degrades to [ThermalState.UNKNOWN] / `null` instead of
 * throwing — callers can treat the thermal state as advisory only.
 */
class ThermalMonitor(context: Context) {

    /**
     * The application context keeps this monitor from holding on to an Activity.
     */
    private val power: PowerManager? =
        context.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager

    /** False when the platform has no usable thermal API on this device; see class kdoc. */
    val available: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null

    /** The most recent thermal status reported by the system. */
    fun current(): ThermalState {
        if (!available) return ThermalState.UNKNOWN
        // Any platform failure reads as UNKNOWN instead of throwing.
        return runCatching { ThermalState.fromAndroid(power!!.currentThermalStatus) }
            .getOrDefault(ThermalState.UNKNOWN)
    }

    /**
     * Predicted thermal headroom [FORECAST_SECONDS] seconds ahead, in the platform's own scale
     * (see [PowerManager.getThermalHeadroom]).
     *
     * Returns `null` below API 30 ([Build.VERSION_CODES.R]), when there is no [PowerManager],
     * when the call fails, or when the platform reports NaN.
     */
    fun headroom(): Float? {
        val pm = power ?: return null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val value = runCatching { pm.getThermalHeadroom(FORECAST_SECONDS) }.getOrNull()
        // NaN becomes null, so callers never compare against NaN.
        return value?.takeIf { !it.isNaN() }
    }

    /**
     * A flow of thermal status changes, starting with the current state. Emits a single
     * [ThermalState.UNKNOWN] and then waits for close if the platform doesn't support the API.
     */
    fun updates(): Flow<ThermalState> = callbackFlow {
        if (!available) {
            trySend(ThermalState.UNKNOWN)
            // callbackFlow requires awaitClose before the block ends; without it collection fails
            // instead of waiting.
            awaitClose { }
            return@callbackFlow
        }

        // Non-null here because `available` is only true when `power` is non-null.
        val pm = power!!
        // A listener report equal to this value is dropped by distinctUntilChanged below.
        trySend(current())

        val listener = PowerManager.OnThermalStatusChangedListener { status ->
            trySend(ThermalState.fromAndroid(status))
        }
        // If registration throws, UNKNOWN is emitted and the flow stays open with no further
        // updates.
        runCatching { pm.addThermalStatusListener(listener) }
            .onFailure { trySend(ThermalState.UNKNOWN) }

        // Unregisters on cancellation so the system does not keep calling into a closed channel.
        awaitClose {
            runCatching { pm.removeThermalStatusListener(listener) }
        }
    }.distinctUntilChanged()

    private companion object {
        // How far ahead getThermalHeadroom() forecasts, in seconds.
        const val FORECAST_SECONDS = 10
    }
}
