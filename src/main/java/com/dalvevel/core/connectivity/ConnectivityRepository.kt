package com.dalvevel.core.connectivity

import kotlinx.coroutines.flow.Flow

// Exposes the device's current network state.
interface ConnectivityRepository {
    // Current state, read synchronously.
    fun current(): ConnectivityState

    // Stream of state changes. Emits the current state on collect, then again whenever
    // the network capabilities change or a network is lost. Consecutive duplicate
    // states are suppressed.
    fun updates(): Flow<ConnectivityState>
}
