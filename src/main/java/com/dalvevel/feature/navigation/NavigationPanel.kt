/*
 * Renders the turn-by-turn navigation overlays from a NavigationUiState: a top card for the next
 * maneuver and a bottom bar with remaining time, distance and a stop action. The top card draws
 * nothing until the state carries an update, while the bottom bar shows a GPS waiting prompt
 * instead. Maneuver types become glyphs through a private lookup used only by the top card.
 */
package com.dalvevel.feature.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.model.ManeuverType
import kotlin.math.ceil

@Composable
fun NavigationTopPanel(state: NavigationUiState, modifier: Modifier = Modifier) {
    val update = state.update
    // Returning before the Surface means no card is drawn at all, not an empty one, while no
    // position update exists.
    if (update == null) return
    val maneuver = update.nextManeuver
    Surface(modifier = modifier.fillMaxWidth(), tonalElevation = 6.dp, shadowElevation = 6.dp) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The message takes priority over the maneuver; the fixed fallback text appears only
            // when there is neither a message nor a next maneuver.
            if (state.message != null) {
                Text(text = state.message, style = MaterialTheme.typography.titleMedium)
            } else if (maneuver != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(arrowFor(maneuver.type), style = MaterialTheme.typography.headlineMedium)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(GeoMath.formatDistance(update.distanceToManeuverMeters), style = MaterialTheme.typography.titleLarge)
                        Text(maneuver.instruction, style = MaterialTheme.typography.titleMedium)
                        // The street line is added only when the maneuver has a street name.
                        maneuver.streetName?.let {
                            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            } else {
                Text("Jedź prosto", style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

@Composable
fun NavigationBottomPanel(state: NavigationUiState, onStop: () -> Unit, modifier: Modifier = Modifier) {
    val update = state.update
    Surface(modifier = modifier.fillMaxWidth(), tonalElevation = 6.dp, shadowElevation = 6.dp) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the leftover width, so the Stop button stays at the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                if (update != null) {
                    // Seconds are rounded up to whole minutes with a floor of 1: 61 s gives
                    // ceil(1.0167) = 2 min, and 0 s gives 0, raised to 1, so the bar never shows 0
                    // min.
                    val minutes = ceil(update.remainingSeconds / 60.0).toInt().coerceAtLeast(1)
                    Text(
                        "$minutes min   ${GeoMath.formatDistance(update.remainingMeters)}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The second line switches on the rerouting flag.
                    Text(
                        if (state.rerouting) "Przeliczanie trasy…" else "Szacunek offline (bez ruchu)",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Text("Oczekiwanie na pozycję GPS…", style = MaterialTheme.typography.titleSmall)
                }
            }
            TextButton(onClick = onStop) { Text("Stop") }
        }
    }
}

/**
 * Both roundabout kinds share one symbol, and any type not listed falls through to the straight-up
 * arrow.
 */
private fun arrowFor(type: ManeuverType): String = when (type) {
    ManeuverType.TURN_LEFT -> "↰"
    ManeuverType.TURN_RIGHT -> "↱"
    ManeuverType.SLIGHT_LEFT -> "↖"
    ManeuverType.SLIGHT_RIGHT -> "↗"
    ManeuverType.SHARP_LEFT -> "⬅"
    ManeuverType.SHARP_RIGHT -> "➡"
    ManeuverType.UTURN -> "\u2b8c"
    ManeuverType.DESTINATION -> "🏁"
    ManeuverType.ROUNDABOUT_ENTER, ManeuverType.ROUNDABOUT_EXIT -> "🔄"
    else -> "⬆"
}
