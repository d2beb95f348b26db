/*
 * Copies a TrafficSettings into preferences as one suspend edit: five boolean switches plus the
 * endpoint, certificate path and certificate password strings. Each call overwrites all eight
 * keys.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.dalvevel.app.settings.AppSettings.Companion.KEY_TRAFFIC_AUTO_DETOURS
import com.dalvevel.app.settings.AppSettings.Companion.KEY_TRAFFIC_CERT
import com.dalvevel.app.settings.AppSettings.Companion.KEY_TRAFFIC_CERT_PASS
import com.dalvevel.app.settings.AppSettings.Companion.KEY_TRAFFIC_DETOURS
import com.dalvevel.app.settings.AppSettings.Companion.KEY_TRAFFIC_ENABLED
import com.dalvevel.app.settings.AppSettings.Companion.KEY_TRAFFIC_ENDPOINT
import com.dalvevel.app.settings.AppSettings.Companion.KEY_TRAFFIC_METERED
import com.dalvevel.app.settings.AppSettings.Companion.KEY_TRAFFIC_ON_MAP
import com.dalvevel.data.traffic.TrafficSettings

internal class SetTrafficSettingsEdit(private val settings: TrafficSettings) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // The booleans are stored as given, and this edit checks no combination of them.
        p[KEY_TRAFFIC_ENABLED] = settings.enabled
        p[KEY_TRAFFIC_ON_MAP] = settings.showOnMap
        p[KEY_TRAFFIC_DETOURS] = settings.suggestDetours
        p[KEY_TRAFFIC_AUTO_DETOURS] = settings.automaticDetours
        p[KEY_TRAFFIC_METERED] = settings.allowMetered
        // The endpoint and certificate path are trimmed, so "  x " is saved as "x" and
        // whitespace-only input becomes an empty string.
        p[KEY_TRAFFIC_ENDPOINT] = settings.datexEndpoint.trim()
        p[KEY_TRAFFIC_CERT] = settings.clientCertPath.trim()
        // The password is stored untrimmed, so leading and trailing spaces are kept.
        p[KEY_TRAFFIC_CERT_PASS] = settings.clientCertPassword
    }
}
