package com.dalvevel.app.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dalvevel.data.traffic.TrafficSettings
import com.dalvevel.feature.map.LayerVisibility
import com.dalvevel.feature.map.MapOrientation
import com.dalvevel.feature.navigation.VoiceAddress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore for the process; a second DataStore opened on the same file
 * name fails at runtime. Renaming the file abandons all stored settings.
 */
val Context.dataStore by preferencesDataStore(name = "where_settings")

/**
 * User preferences, persisted in a preferences DataStore.
 */
class AppSettings(context: Context) {

    // Using applicationContext keeps the store from holding a reference to an Activity.
    private val store = context.applicationContext.dataStore

    // The theme is stored by enum constant name. A missing or unrecognised name, such as one left
    // after a constant is renamed, reads as AUTO.
    val themeMode: Flow<ThemeMode> = store.data.map { prefs ->
        ThemeMode.entries.firstOrNull { it.name == prefs[KEY_THEME] } ?: ThemeMode.AUTO
    }

    /** Whether speed-blackbox history is recorded. Defaults to **on**. */
    val historyEnabled: Flow<Boolean> = store.data.map { prefs -> prefs[KEY_HISTORY] ?: true }

    /** The address the navigation voice speaks for your entry. Defaults to `NONE`. */
    val voiceAddress: Flow<VoiceAddress> = store.data.map { prefs ->
        VoiceAddress.entries.firstOrNull { it.name == prefs[KEY_VOICE_ADDRESS] } ?: VoiceAddress.NONE
    }

    /** The chosen on-device voice name (blank = system default). */
    val voiceName: Flow<String> = store.data.map { prefs -> prefs[KEY_VOICE_NAME] ?: "" }

    /** Minutes between idle personality-engine banter; `0` turns it off. Default 7. */
    val banterIntervalMinutes: Flow<Int> = store.data.map { prefs -> prefs[KEY_BANTER_MINUTES] ?: 7 }

    /** Map bearing lock; defaults to [MapOrientation.HEADING]. */
    val mapOrientation: Flow<MapOrientation> = store.data.map { prefs ->
        MapOrientation.entries.firstOrNull { it.name == prefs[KEY_MAP_ORIENTATION] }
            ?: MapOrientation.HEADING
    }

    /** Traffic layers and the DATEX II feed. */
    val trafficSettings: Flow<TrafficSettings> = store.data.map { prefs ->
        TrafficSettings(
            enabled = prefs[KEY_TRAFFIC_ENABLED] ?: false,
            showOnMap = prefs[KEY_TRAFFIC_ON_MAP] ?: false,
            suggestDetours = prefs[KEY_TRAFFIC_DETOURS] ?: false,
            automaticDetours = prefs[KEY_TRAFFIC_AUTO_DETOURS] ?: false,
            allowMetered = prefs[KEY_TRAFFIC_METERED] ?: false,
            datexEndpoint = prefs[KEY_TRAFFIC_ENDPOINT] ?: "",
            clientCertPath = prefs[KEY_TRAFFIC_CERT] ?: "",
            clientCertPassword = prefs[KEY_TRAFFIC_CERT_PASS] ?: "",
        )
    }

    /** Which map feature layers are on. */
    val layerVisibility: Flow<LayerVisibility> = store.data.map { prefs ->
        LayerVisibility(
            poi = prefs[KEY_LAYER_POI] ?: true,
            terrain = prefs[KEY_LAYER_TERRAIN] ?: true,
            trails = prefs[KEY_LAYER_TRAILS] ?: true,
            contours = prefs[KEY_LAYER_CONTOURS] ?: true,
        )
    }

    /** The region slug the user picked offline map data for; "" = none chosen yet. */
    val activeMapRegion: Flow<String> = store.data.map { prefs -> prefs[KEY_ACTIVE_REGION] ?: "" }

    /** Whether the live diagnostics overlay is shown (default off). */
    val diagnosticsOverlay: Flow<Boolean> = store.data.map { prefs -> prefs[KEY_DIAGNOSTICS] ?: false }

    // All eight traffic fields are written in one edit, so trafficSettings never emits a mix of
    // old and new values.
    suspend fun setTrafficSettings(settings: TrafficSettings) {
        store.edit {
            it[KEY_TRAFFIC_ENABLED] = settings.enabled
            it[KEY_TRAFFIC_ON_MAP] = settings.showOnMap
            it[KEY_TRAFFIC_DETOURS] = settings.suggestDetours
            it[KEY_TRAFFIC_AUTO_DETOURS] = settings.automaticDetours
            it[KEY_TRAFFIC_METERED] = settings.allowMetered
            it[KEY_TRAFFIC_ENDPOINT] = settings.datexEndpoint
            it[KEY_TRAFFIC_CERT] = settings.clientCertPath
            it[KEY_TRAFFIC_CERT_PASS] = settings.clientCertPassword
        }
    }

    // The four layers are written together in one edit, so layerVisibility sees them change at
    // once.
    suspend fun setLayerVisibility(layers: LayerVisibility) {
        store.edit {
            it[KEY_LAYER_POI] = layers.poi
            it[KEY_LAYER_TERRAIN] = layers.terrain
            it[KEY_LAYER_TRAILS] = layers.trails
            it[KEY_LAYER_CONTOURS] = layers.contours
        }
    }

    suspend fun setActiveMapRegion(region: String) {
        store.edit { it[KEY_ACTIVE_REGION] = region }
    }

    suspend fun setDiagnosticsOverlay(enabled: Boolean) {
        store.edit { it[KEY_DIAGNOSTICS] = enabled }
    }

    // The stored name must match a MapOrientation constant, or mapOrientation reads back
    // HEADING.
    suspend fun setMapOrientation(orientation: MapOrientation) {
        store.edit { it[KEY_MAP_ORIENTATION] = orientation.name }
    }

    // The stored name must match a VoiceAddress constant, or voiceAddress reads back NONE.
    suspend fun setVoiceAddress(address: VoiceAddress) {
        store.edit { it[KEY_VOICE_ADDRESS] = address.name }
    }

    suspend fun setVoiceName(name: String) {
        store.edit { it[KEY_VOICE_NAME] = name }
    }

    // Negative input is clamped, so -3 is stored as 0, which turns banter off.
    suspend fun setBanterIntervalMinutes(minutes: Int) {
        store.edit { it[KEY_BANTER_MINUTES] = minutes.coerceAtLeast(0) }
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        store.edit { it[KEY_THEME] = mode.name }
    }

    suspend fun setHistoryEnabled(enabled: Boolean) {
        store.edit { it[KEY_HISTORY] = enabled }
    }

    // These key names are what is written to disk. Renaming one, or changing its type, orphans the
    // saved value, and the reader falls back to its default.
    companion object {
        val KEY_THEME = stringPreferencesKey("theme_mode")
        val KEY_HISTORY = booleanPreferencesKey("history_enabled")
        val KEY_MAP_ORIENTATION = stringPreferencesKey("map_orientation")
        val KEY_ACTIVE_REGION = stringPreferencesKey("active_map_region")
        val KEY_DIAGNOSTICS = booleanPreferencesKey("diagnostics_overlay")
        val KEY_LAYER_POI = booleanPreferencesKey("layer_poi")
        val KEY_LAYER_TERRAIN = booleanPreferencesKey("layer_terrain")
        val KEY_LAYER_TRAILS = booleanPreferencesKey("layer_trails")
        val KEY_LAYER_CONTOURS = booleanPreferencesKey("layer_contours")
        val KEY_TRAFFIC_ENABLED = booleanPreferencesKey("traffic_enabled")
        val KEY_TRAFFIC_ON_MAP = booleanPreferencesKey("traffic_on_map")
        val KEY_TRAFFIC_DETOURS = booleanPreferencesKey("traffic_detours")
        val KEY_TRAFFIC_AUTO_DETOURS = booleanPreferencesKey("traffic_auto_detours")
        val KEY_TRAFFIC_METERED = booleanPreferencesKey("traffic_metered")
        val KEY_TRAFFIC_ENDPOINT = stringPreferencesKey("traffic_datex_endpoint")
        val KEY_TRAFFIC_CERT = stringPreferencesKey("traffic_client_cert")
        val KEY_TRAFFIC_CERT_PASS = stringPreferencesKey("traffic_client_cert_pass")
        val KEY_VOICE_ADDRESS = stringPreferencesKey("voice_address")
        val KEY_VOICE_NAME = stringPreferencesKey("voice_name")
        val KEY_BANTER_MINUTES = intPreferencesKey("banter_interval_minutes")
    }
}
