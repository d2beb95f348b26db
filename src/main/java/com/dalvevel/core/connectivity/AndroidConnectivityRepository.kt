package com.dalvevel.core.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

// Android implementation of ConnectivityRepository. current() queries the active
// network's capabilities directly; updates() registers a NetworkCallback for as long as
// the flow is collected and classifies the active network's capabilities on each change.
class AndroidConnectivityRepository(context: Context) : ConnectivityRepository {

    /**
     * Null when the service is unavailable; every read then reports UNKNOWN.
     */
    private val manager: ConnectivityManager? =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    override fun current(): ConnectivityState {
        val cm = manager ?: return ConnectivityState.UNKNOWN
        // A platform exception is treated like having no capabilities, which classifies as
        // OFFLINE.
        val caps = try {
            cm.getNetworkCapabilities(cm.activeNetwork)
        } catch (t: Throwable) {
            null
        }
        return stateOf(caps)
    }

    /**
     * distinctUntilChanged drops the repeat when the first callback reports the same state as the
     * initial current().
     */
    override fun updates(): Flow<ConnectivityState> = callbackFlow {
        val cm = manager
        if (cm == null) {
            // Emit a single UNKNOWN and keep the flow open until cancelled, without registering a
            // callback.
            trySend(ConnectivityState.UNKNOWN)
            awaitClose { }
            return@callbackFlow
        }

        // Emit the current state immediately, then stream subsequent changes.
        trySend(current())

        val callback = object : ConnectivityManager.NetworkCallback() {
            // The callback hears every internet network, also one in the background, so the
            // active network is read again rather than classifying the network that changed.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                trySend(current())
            }

            // The lost network's capabilities are gone, so re-read whichever network is active
            // now.
            override fun onLost(network: Network) {
                // Fall back to the remaining active network (or OFFLINE).
                trySend(current())
            }
        }

        // Observe networks with internet capability, across any transport.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        try {
            cm.registerNetworkCallback(request, callback)
        } catch (t: Throwable) {
            // Registration failed: the state cannot be tracked.
            trySend(ConnectivityState.UNKNOWN)
        }

        // callbackFlow requires awaitClose. Unregistering after a failed registration may throw,
        // so that exception is swallowed.
        awaitClose {
            try { cm.unregisterNetworkCallback(callback) } catch (_: Throwable) {}
        }
    }.distinctUntilChanged()

    // Classify a NetworkCapabilities snapshot into the four-state model.
    private fun stateOf(caps: NetworkCapabilities?): ConnectivityState {
        // No active network maps to OFFLINE rather than UNKNOWN.
        if (caps == null) return ConnectivityState.OFFLINE
        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (!hasInternet || !validated) return ConnectivityState.OFFLINE
        val unmetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        return if (unmetered) ConnectivityState.ONLINE else ConnectivityState.METERED
    }
}
