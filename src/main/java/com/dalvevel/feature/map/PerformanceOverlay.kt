/*
 * Renders a small corner panel of diagnostics from one PerformanceStats snapshot, plus heap usage
 * that it reads itself whenever it composes. Each row is a fixed-width label followed by formatted
 * values, and a missing value shows as a dash or a fallback phrase. Tapping anywhere on the panel
 * calls onDismiss.
 */
package com.dalvevel.feature.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dalvevel.core.performance.ThermalState

/**
 * Compact on-map diagnostics: FPS, the thermal state and headroom, the
 * active performance policy, heap usage, and the key overlay sizes.
 * Read-only numbers in a corner panel — a tap dismisses it.
 */
@Composable
fun PerformanceOverlay(
    stats: PerformanceStats,
    onDismiss: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Heap usage is sampled on recomposition, not on a timer.
    val runtime = Runtime.getRuntime()
    // Used heap is the allocated heap minus its free part, truncated to whole MiB; 100 MiB total
    // with 37.5 MiB free shows 62.
    val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
    // A null FPS shows a dash; otherwise it is rounded to no decimals, so 59.6 shows 60.
    val fps = stats.mapFps?.let { "%.0f".format(it) } ?: "—"
    Column(
        modifier = modifier
            .background(Color(0xCC000000), RoundedCornerShape(8.dp))
            .clickable(onClick = onDismiss)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A monospace font keeps the padded labels aligned from row to row.
        val style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace)
        Line("FPS   $fps / limit ${stats.policy.maximumFps}", style)
        // Headroom uses two decimals in the default locale, so the decimal separator may be a
        // comma.
        Line("TERM  ${stats.thermal}${stats.thermalHeadroom?.let { "  zapas %.2f".format(it) } ?: "  zapas —"}", style)
        Line(
            "TRYB  tilt=${if (stats.policy.allowTilt) "tak" else "nie"} " +
                "deadband=${stats.policy.bearingDeadbandDegrees.toInt()}st " +
                "anim=${stats.policy.locationAnimationIntervalMs}ms",
            style,
        )
        Line("RAM   $usedMb MB (heap)", style)
        Line("DANE  poi=${stats.poiCount} szlaki=${stats.trailCount} poziomice=${stats.contourCount} ruch=${stats.trafficCount}", style)
        Line("GPS   ${stats.gpsIntervalMs?.let { "$it ms" } ?: "—"}   prowadzenie=${if (stats.navigating) "tak" else "nie"}", style)
        // A null traffic age shows a fixed phrase instead of a number of seconds.
        Line("RUCH  ${stats.trafficAgeSeconds?.let { "odswiezony $it s temu" } ?: "nieczynny"}", style)
        Line("(dotknij, aby zamknąć)", style)
    }
}

@Composable
private fun Line(text: String, style: TextStyle) {
    // Every row uses the same light grey over the translucent black background.
    Text(text = text, color = Color(0xFFE0E0E0), style = style)
}
