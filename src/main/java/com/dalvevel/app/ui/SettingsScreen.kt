/*
 * Lays out the settings tab as one scrolling column of titled sections. Each row shows a value
 * passed in and reports a change through its callback; apart from text being typed, the screen
 * keeps no setting state of its own. Three private helpers draw radio rows, switch rows and text
 * fields. Compound settings such as layer visibility and traffic go back as whole copies with one
 * field changed.
 */
package com.dalvevel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dalvevel.app.settings.ThemeMode
import com.dalvevel.data.traffic.TrafficSettings
import com.dalvevel.feature.map.LayerVisibility
import com.dalvevel.feature.map.MapOrientation
import com.dalvevel.feature.navigation.VoiceAddress

/** Zakładka „Ustawienia”: każda zmiana idzie od razu do wywołującego, który ją zapisuje. */
@Composable
fun SettingsScreen(
    themeMode: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    historyEnabled: Boolean,
    onHistoryChange: (Boolean) -> Unit,
    mapOrientation: MapOrientation,
    onMapOrientationChange: (MapOrientation) -> Unit,
    voiceAddress: VoiceAddress,
    onVoiceAddressChange: (VoiceAddress) -> Unit,
    voiceName: String,
    onVoiceChange: (String) -> Unit,
    banterMinutes: Int,
    onBanterIntervalChange: (Int) -> Unit,
    layerVisibility: LayerVisibility,
    onLayerVisibilityChange: (LayerVisibility) -> Unit,
    trafficSettings: TrafficSettings,
    onTrafficSettingsChange: (TrafficSettings) -> Unit,
    performanceSummary: String?,
    onSharePerformanceSummary: () -> Unit,
    onResetPerformanceSummary: () -> Unit,
    diagnosticsAvailable: Boolean,
    diagnosticsEnabled: Boolean,
    onDiagnosticsChange: (Boolean) -> Unit,
    trailsAvailable: Boolean,
    contoursAvailable: Boolean,
    terrainAvailable: Boolean,
    modifier: Modifier = Modifier,
) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Section("Motyw")
        // A choice row is selected when the current value equals its option. Tapping the row
        // reports that option to the caller.
        ChoiceRow("Automatyczny (jak system)", themeMode == ThemeMode.AUTO) { onThemeChange(ThemeMode.AUTO) }
        ChoiceRow("Dzień", themeMode == ThemeMode.DAY) { onThemeChange(ThemeMode.DAY) }
        ChoiceRow("Noc", themeMode == ThemeMode.NIGHT) { onThemeChange(ThemeMode.NIGHT) }

        Section("Historia")
        // The switch's new value goes straight to the caller's callback.
        SwitchRow("Zapisuj historię wyszukiwań i miejsc", historyEnabled, onChange = onHistoryChange)

        Section("Orientacja mapy podczas nawigacji")
        ChoiceRow("Zgodnie z kierunkiem jazdy", mapOrientation == MapOrientation.HEADING) {
            onMapOrientationChange(MapOrientation.HEADING)
        }
        ChoiceRow("Północ u góry", mapOrientation == MapOrientation.NORTH_UP) {
            onMapOrientationChange(MapOrientation.NORTH_UP)
        }

        Section("Głos nawigacji")
        ChoiceRow("Bez zwracania się", voiceAddress == VoiceAddress.NONE) { onVoiceAddressChange(VoiceAddress.NONE) }
        ChoiceRow("Po imieniu", voiceAddress == VoiceAddress.NAME) { onVoiceAddressChange(VoiceAddress.NAME) }
        ChoiceRow("„Jaśnie Panie”", voiceAddress == VoiceAddress.FORMAL) { onVoiceAddressChange(VoiceAddress.FORMAL) }
        // The name is passed on exactly as typed, an empty string included.
        SettingField("Imię", voiceName, onChange = onVoiceChange)
        // Only whole numbers are passed on; an emptied field keeps the stored interval.
        SettingField("Pogawędki co ile minut (0 = wyłączone)", banterMinutes.toString(), keyboardType = KeyboardType.Number) {
            // Example: typing "15" reports 15. Typing "1a" reports nothing, and the field keeps
            // showing "1a" while the stored value stays the same.
            it.toIntOrNull()?.let(onBanterIntervalChange)
        }

        Section("Warstwy mapy")
        // Each layer switch sends a copy of the whole visibility with only its own flag changed,
        // so the other layers keep their values.
        SwitchRow("Punkty POI", layerVisibility.poi) { onLayerVisibilityChange(layerVisibility.copy(poi = it)) }
        // When the installed package lacks this layer, the switch is disabled and its label gains
        // a note. It still shows the stored flag.
        SwitchRow(layerLabel("Cieniowanie terenu", terrainAvailable), layerVisibility.terrain, enabled = terrainAvailable) {
            onLayerVisibilityChange(layerVisibility.copy(terrain = it))
        }
        SwitchRow(layerLabel("Szlaki", trailsAvailable), layerVisibility.trails, enabled = trailsAvailable) {
            onLayerVisibilityChange(layerVisibility.copy(trails = it))
        }
        SwitchRow(layerLabel("Poziomice", contoursAvailable), layerVisibility.contours, enabled = contoursAvailable) {
            onLayerVisibilityChange(layerVisibility.copy(contours = it))
        }

        Section("Ruch drogowy")
        // Traffic switches also send a full copy of the traffic settings with a single field
        // replaced.
        SwitchRow("Informacje o ruchu (DATEX II)", trafficSettings.enabled) {
            onTrafficSettingsChange(trafficSettings.copy(enabled = it))
        }
        SwitchRow("Pokazuj utrudnienia na mapie", trafficSettings.showOnMap) {
            onTrafficSettingsChange(trafficSettings.copy(showOnMap = it))
        }
        SwitchRow("Proponuj objazdy", trafficSettings.suggestDetours) {
            onTrafficSettingsChange(trafficSettings.copy(suggestDetours = it))
        }
        SwitchRow("Objazdy automatycznie", trafficSettings.automaticDetours) {
            onTrafficSettingsChange(trafficSettings.copy(automaticDetours = it))
        }
        SwitchRow("Pobieraj przez sieć komórkową", trafficSettings.allowMetered) {
            onTrafficSettingsChange(trafficSettings.copy(allowMetered = it))
        }
        // Text fields report every keystroke, so the endpoint is updated while it is typed, not
        // when the field loses focus.
        SettingField("Adres DATEX II", trafficSettings.datexEndpoint, keyboardType = KeyboardType.Uri) {
            onTrafficSettingsChange(trafficSettings.copy(datexEndpoint = it))
        }
        SettingField("Certyfikat klienta (ścieżka .p12)", trafficSettings.clientCertPath) {
            onTrafficSettingsChange(trafficSettings.copy(clientCertPath = it))
        }
        // password only masks the shown text; the callback receives the plain text.
        SettingField("Hasło certyfikatu", trafficSettings.clientCertPassword, password = true) {
            onTrafficSettingsChange(trafficSettings.copy(clientCertPassword = it))
        }

        Section("Raport wydajności")
        // A null summary means there are no measurements, so the share and reset buttons appear
        // only when a summary exists.
        if (performanceSummary == null) {
            Text("Brak pomiarów.", style = MaterialTheme.typography.bodyMedium)
        } else {
            Text(performanceSummary, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onSharePerformanceSummary) { Text("Udostępnij raport") }
                OutlinedButton(onClick = onResetPerformanceSummary) { Text("Wyczyść pomiary") }
            }
        }

        // When diagnostics aren't available, the whole section is left out rather than shown
        // disabled.
        if (diagnosticsAvailable) {
            Section("Diagnostyka")
            SwitchRow("Nakładka diagnostyczna na mapie", diagnosticsEnabled, onChange = onDiagnosticsChange)
        }
    }
}

/**
 * Example: ("Szlaki", false) gives "Szlaki (brak w pakiecie)", while ("Szlaki", true) gives
 * "Szlaki".
 */
private fun layerLabel(label: String, available: Boolean): String =
    if (available) label else "$label (brak w pakiecie)"

@Composable
private fun Section(title: String) {
    // The top padding separates each title from the rows of the section above it.
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the click target and carries radio-button semantics.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton),
    ) {
        // With onClick null, the radio button only draws the state. The row's selectable modifier
        // handles the tap, so a tap anywhere on the row counts once.
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // toggleable on the row lets a tap anywhere on it flip the value. A disabled row ignores taps.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // With a null callback the switch only draws the state; input goes through the row.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * The field keeps its own text while typing and passes each change on; a new stored value from
 * outside replaces it.
 */
@Composable
private fun SettingField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    onChange: (String) -> Unit,
) {
    // Keyed on value, so the local text resets whenever the caller passes a different stored
    // value. While that value is unchanged, text the caller did not store stays visible.
    var text by remember(value) { mutableStateOf(value) }
    // keyboardType only picks the soft keyboard layout and does not filter characters, so callers
    // such as the banter field parse the text themselves.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            onChange(it)
        },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
