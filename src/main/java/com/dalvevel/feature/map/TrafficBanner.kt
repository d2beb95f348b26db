package com.dalvevel.feature.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Floating traffic banner shown over the map when an incident is ahead on
 * the active route.
 *
 * - **Blocking incidents** show a banner on the error container colour
 *   saying the road is closed and a new route was set, with a single
 *   dismiss button.
 *
 * - **Slowdowns** show the expected delay and, when there is a faster
 *   alternative, the detour length and time saved, with two buttons:
 *   keep the current route and take the detour (only visible when
 *   there is a faster alternative).
 */
@Composable
fun TrafficBanner(
    prompt: DetourPrompt,
    onKeep: () -> Unit,
    onDetour: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(14.dp)
    val container = if (prompt.blocking)
        MaterialTheme.colorScheme.errorContainer
    else
        MaterialTheme.colorScheme.tertiaryContainer

    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape = shape,
        color = container,
        tonalElevation = 6.dp,
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(
                text = if (prompt.blocking) "⛔ ${prompt.title} ${formatDistanceAhead(prompt.distanceAheadMeters)}"
                else "⚠ ${prompt.title} ${formatDistanceAhead(prompt.distanceAheadMeters)}",
                style = MaterialTheme.typography.titleSmall,
            )
            // The blocking banner offers only dismiss; onKeep and onDetour are never called here.
            if (prompt.blocking) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "Droga przed Tobą jest zamknięta. Wyznaczono nową trasę.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(6.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("OK") }
                }
            } else {
                // Delay line, shown even when there is no faster option.
                if (prompt.delaySeconds > 0) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = "Opóźnienie około ${formatMinutes(prompt.delaySeconds)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Detour line — only when there IS a real faster alternative.
                if (prompt.savedSeconds > 0) {
                    Text(
                        text = "Objazd: ${formatExtra(prompt.extraMeters)}, " +
                            "oszczędność około ${formatMinutes(prompt.savedSeconds)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // With weight and no detour button, this button takes the whole row.
                    TextButton(onClick = onKeep, modifier = Modifier.weight(1f)) { Text("Jedź dalej") }
                    // Same test as the detour line, so the detour button only appears alongside
                    // its length and saving.
                    if (prompt.savedSeconds > 0) {
                        Button(onClick = onDetour, modifier = Modifier.weight(1f)) { Text("Jedź objazdem") }
                    }
                }
            }
        }
    }
}

fun formatDistanceAhead(meters: Double): String = when {
    // Under 1 km the distance is cut down to whole hundreds, so 950 m shows "900 m" and anything
    // under 100 m shows "0 m". From 1 km up it rounds to whole kilometres: 1500 m shows "2 km".
    meters < 1000 -> "${(meters / 100).toInt() * 100} m przed Tobą"
    else -> "${"%.0f".format(meters / 1000)} km przed Tobą"
}

fun formatExtra(meters: Double): String = when {
    // Under 1 km the fraction is dropped (450.7 gives "+450 m"). Above that it rounds to whole
    // kilometres (2400 gives "+2 km").
    meters < 1000 -> "+${meters.toInt()} m"
    else -> "+${"%.0f".format(meters / 1000)} km"
}

fun formatMinutes(seconds: Int): String {
    // Rounds to the nearest minute, halves up: 89 s gives 1, 90 s gives 2. Below 30 s the result
    // is 0, so raw seconds are shown instead, e.g. "29 s".
    val m = Math.round(seconds / 60.0).toInt()
    if (m < 1) return "$seconds s"
    // Polish plural rules: 1 minuta / ending in 2-4 (except 12-14) minuty / otherwise minut.
    return when {
        m == 1 -> "1 minuta"
        // 2..4 takes "minuty" except 12..14: 22 gives "22 minuty", 12 gives "12 minut".
        m % 10 in 2..4 && (m % 100) !in 12..14 -> "$m minuty"
        else -> "$m minut"
    }
}
