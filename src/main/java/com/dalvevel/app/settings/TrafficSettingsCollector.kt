/*
 * Builds one TrafficSettings per preferences snapshot and forwards it downstream, filling every
 * missing key with a fixed default.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences
import com.dalvevel.data.traffic.TrafficSettings
import com.dalvevel.data.traffic.datex.DatexEndpoints
import kotlinx.coroutines.flow.FlowCollector

class TrafficSettingsCollector(
    private val collector: FlowCollector<TrafficSettings>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With nothing stored, traffic is off, yet it would show on the map, suggest detours
        // without applying them automatically, allow metered data and use the default DATEX
        // endpoint. The certificate path and password become empty strings, not null.
        collector.emit(
            TrafficSettings(
                enabled = value[AppSettings.KEY_TRAFFIC_ENABLED] ?: false,
                showOnMap = value[AppSettings.KEY_TRAFFIC_ON_MAP] ?: true,
                suggestDetours = value[AppSettings.KEY_TRAFFIC_DETOURS] ?: true,
                automaticDetours = value[AppSettings.KEY_TRAFFIC_AUTO_DETOURS] ?: false,
                allowMetered = value[AppSettings.KEY_TRAFFIC_METERED] ?: true,
                datexEndpoint = value[AppSettings.KEY_TRAFFIC_ENDPOINT] ?: DatexEndpoints.DEFAULT.url,
                clientCertPath = value[AppSettings.KEY_TRAFFIC_CERT] ?: "",
                clientCertPassword = value[AppSettings.KEY_TRAFFIC_CERT_PASS] ?: ""
            )
        )
    }
}
