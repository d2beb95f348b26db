/*
 * Renders the traffic disruptions on a route from a RouteTrafficSummary in two Compose views: a
 * compact chip for the map and a scrollable sheet that lists each report. Both views check the
 * same states in the same order. A non-null problem means the check failed, an empty item list
 * means nothing was reported, and otherwise the items are counted and shown. The sheet hands each
 * item to TrafficItemRow, which builds its location line through formatAlongRoute and its delay
 * text through formatMinutes. Apart from the sheet's scroll position, nothing here keeps state,
 * and the click action is left to the caller.
 */
package com.dalvevel.feature.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Chip sygnalizujący utrudnienia na wyliczonej trasie.
 * Kolor zależy od tego, czy są zamknięcia drogi, inne zgłoszenia, czy nic.
 */
@Composable
fun DtxBadge(
    summary: RouteTrafficSummary,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Blocking reports take priority over plain ones, so one road closure among several warnings
    // still gives the chip the error colours; with no items the default chip colours apply.
    val colors = when {
        summary.blockingCount > 0 -> AssistChipDefaults.assistChipColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            labelColor = MaterialTheme.colorScheme.onErrorContainer,
        )
        summary.items.isNotEmpty() -> AssistChipDefaults.assistChipColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            labelColor = MaterialTheme.colorScheme.onTertiaryContainer,
        )
        else -> AssistChipDefaults.assistChipColors()
    }
    AssistChip(
        onClick = onClick,
        label = {
            Text(
                when {
                    // The failure check comes before the empty check, so the label reads "DTX ?"
                    // whenever problem is set, even when items exist and the colours above already
                    // reflect them.
                    summary.problem != null -> "DTX ?"
                    summary.items.isEmpty() -> "DTX ✓"
                    else -> "DTX ${summary.items.size}"
                },
            )
        },
        modifier = modifier,
        colors = colors,
    )
}

/** Arkusz z listą utrudnień na trasie. */
@Composable
fun RouteTrafficSheet(summary: RouteTrafficSummary, modifier: Modifier = Modifier) {
    // verticalScroll comes before padding in the chain, so the padding belongs to the scrolled
    // content and a long list scrolls as one column.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Utrudnienia na trasie", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            "Dane z krajowego punktu dostępowego (DATEX II).",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))

        when {
            // As on the chip, a set problem hides any items, and the sheet explains the failure
            // instead of listing reports.
            summary.problem != null -> {
                Text(
                    "Nie udało się sprawdzić: ${summary.problem}",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Trasa jest policzona offline i nadal poprawna — brakuje wyłącznie informacji o bieżących utrudnieniach.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            summary.items.isEmpty() -> {
                Text(
                    "Na tej trasie nie zgłoszono utrudnień.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            else -> {
                // Read once here because it is needed only for the optional delay suffix at the
                // end of the headline.
                val delay = summary.totalDelaySeconds
                Text(
                    buildString {
                        append("${summary.items.size} ")
                        // Only a count of exactly one takes the singular word; a count of 0 cannot
                        // reach this branch, and 5 reads "5 zgłoszeń".
                        append(if (summary.items.size == 1) "zgłoszenie" else "zgłoszeń")
                        // The closure clause is added only when at least one item blocks, giving
                        // for example "4 zgłoszeń, w tym 1 zamknięcie drogi".
                        if (summary.blockingCount > 0) {
                            append(", w tym ${summary.blockingCount} ")
                            append(if (summary.blockingCount == 1) "zamknięcie drogi" else "zamknięcia dróg")
                        }
                        // A zero or negative total drops the delay clause entirely rather than
                        // showing zero minutes.
                        if (delay > 0) append("  ·  łącznie ${formatMinutes(delay)} opóźnienia")
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(12.dp))
                // Dividers are drawn only between neighbours, so n items get n minus one dividers
                // and none appears above the first.
                summary.items.forEachIndexed { index, item ->
                    if (index > 0) HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
                    TrafficItemRow(item)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Pojedyncze zgłoszenie: ikona, tytuł z numerem drogi, położenie i opóźnienie, opcjonalny opis. */
@Composable
private fun TrafficItemRow(item: RouteTrafficItem) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Blocking items get the no-entry sign and all others the warning sign, padded away from
        // the text column.
        Text(
            if (item.blocking) "⛔" else "⚠",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(end = 10.dp),
        )
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.title, style = MaterialTheme.typography.titleSmall)
                // The road reference appears only when the item carries one; otherwise the title
                // stands alone in the row.
                item.roadRef?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Text(
                buildString {
                    // Distances under a kilometre round down to hundreds of metres, so 750 gives
                    // "700 m od startu", while 2400 gives "2 km od startu".
                    append(formatAlongRoute(item.distanceFromStartMeters))
                    append("  ·  ")
                    // Blocking wins over any delay value, and a delay of zero or less is shown as
                    // not given rather than as zero minutes.
                    if (item.blocking) append("przejazd niemożliwy")
                    else if (item.delaySeconds > 0) append("ok. ${formatMinutes(item.delaySeconds)} opóźnienia")
                    else append("opóźnienie niepodane")
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // takeIf turns a blank description into null, so empty or whitespace-only text adds
            // neither the spacer nor a line.
            item.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(2.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Poniżej kilometra zaokrągla w dół do 100 m, dalej podaje pełne kilometry. */
fun formatAlongRoute(meters: Double): String =
    if (meters < 1_000) "${(meters / 100).toInt() * 100} m od startu"
    else "${"%.0f".format(meters / 1_000)} km od startu"
