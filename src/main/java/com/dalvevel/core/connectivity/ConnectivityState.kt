package com.dalvevel.core.connectivity

// Device connectivity, classified into four flat states.
enum class ConnectivityState {
    // Validated, unmetered transport.
    ONLINE,

    // No validated network with internet capability.
    OFFLINE,

    // Usable (validated) but metered.
    METERED,

    // Availability not known (e.g. the platform manager is unavailable).
    UNKNOWN;

    // True when there is a validated path to the internet, whether metered or not.
    val usable: Boolean get() = this == ONLINE || this == METERED
}
