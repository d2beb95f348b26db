/*
 * Renders a search screen whose text field feeds a view model and whose result list either opens a
 * hit or, in route-planning mode, fills a start or destination point. Query, results and the
 * searching flag come from the view model's state flow, while the planning flag, the two chosen
 * points, which point the next pick fills and the transport profile live in local Compose state.
 * Tapping a result in planning mode writes into the planner's SKĄD or DOKĄD slot and then switches
 * to the other slot. RoutePlanner, PlannerField and ModeTile only display that state and report
 * taps back through callbacks. PlaceResultRow and PoiResultRow draw one hit each.
 */
package com.dalvevel.feature.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dalvevel.core.common.CategoryLabels
import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.common.OpenStatus
import com.dalvevel.core.common.OpeningHoursParser
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.PlaceKind
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.data.search.SearchResult
import java.time.LocalDateTime

@Composable
fun SearchScreen(
    viewModel: SearchViewModel,
    onOpenPoi: (Long) -> Unit,
    /** Centre the map on this point (a place was picked from search). */
    onShowPlaceOnMap: (GeoPoint, String) -> Unit,
    modifier: Modifier = Modifier,
    /** Start a route from [from] (null = my position) to [to] with [profile]. */
    onPlanRoute: (from: PlannedPoint?, to: PlannedPoint, profile: RoutingProfile) -> Unit = { _, _, _ -> },
) {
    // Collects the view model state only while the lifecycle is at least STARTED and recomposes on
    // each new value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once, when the screen first enters composition, and not
    // again on recomposition.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Route-planning mode: pick SKĄD, DOKĄD, mode, then "Zaplanuj".
    var planning by rememberSaveable { mutableStateOf(false) }
    // The two points use remember rather than rememberSaveable, so unlike the flags and profile
    // they are not restored after the activity is recreated.
    var fromPoint by remember { mutableStateOf<PlannedPoint?>(null) }
    var toPoint by remember { mutableStateOf<PlannedPoint?>(null) }
    // True means the next picked result becomes the destination; false means it becomes the start.
    var editingDestination by rememberSaveable { mutableStateOf(true) }
    var profile by rememberSaveable { mutableStateOf(RoutingProfile.CAR) }

    Column(modifier = modifier.fillMaxSize()) {
        // The planner panel sits above the search field and is shown only while planning is on.
        if (planning) {
            RoutePlanner(
                from = fromPoint,
                to = toPoint,
                editingDestination = editingDestination,
                onEditFrom = { editingDestination = false },
                onEditTo = { editingDestination = true },
                onClearFrom = { fromPoint = null },
                onClearTo = { toPoint = null },
                onSwap = { val f = fromPoint; fromPoint = toPoint; toPoint = f },
                profile = profile,
                onProfileChange = { profile = it },
                onPlan = { toPoint?.let { onPlanRoute(fromPoint, it, profile) } },
                onClose = { planning = false },
            )
        }

        // One field serves both plain search and point picking; only the placeholder and the tap
        // handling below change with the mode.
        OutlinedTextField(
            value = state.query,
            onValueChange = viewModel::onQueryChange,
            placeholder = {
                Text(
                    when {
                        !planning -> "Dokąd lub czego szukasz?"
                        editingDestination -> "Szukaj celu (DOKĄD)"
                        else -> "Szukaj punktu startu (SKĄD)"
                    },
                )
            },
            trailingIcon = {
                if (!planning) {
                    // Opening the planner always starts with the destination slot active, whatever
                    // slot was active when it was last closed.
                    TextButton(onClick = {
                        planning = true
                        editingDestination = true
                    }) { Text("Zaplanuj") }
                }
            },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .focusRequester(focusRequester),
        )
        // The progress bar and the no-results message never show together, because the message
        // requires that no search is running.
        if (state.searching) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // The message needs a non-blank query, so an empty field shows neither results nor the
        // message.
        if (state.results.isEmpty() && state.query.isNotBlank() && !state.searching) {
            Text(
                text = "Brak wyników dla „${state.query}”",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        LazyColumn {
            // In route-planning mode list places first.
            val ordered = if (planning)
                // sortedBy on a Boolean puts false before true and is stable, so place hits come
                // first in their original order; for example [Poi A, Place B, Poi C, Place D]
                // becomes [Place B, Place D, Poi A, Poi C].
                state.results.sortedBy { it !is SearchResult.PlaceHit }
            else state.results
            items(ordered) { result ->
                when (result) {
                    is SearchResult.PlaceHit -> PlaceResultRow(result) {
                        // Outside planning, a place hit only moves the map; inside planning it
                        // becomes a route point carrying the place's id, coordinates and name.
                        if (planning) {
                            val pp = PlannedPoint(
                                result.place.id, result.place.position.lat, result.place.position.lon,
                                result.place.name,
                            )
                            // Picks alternate between the slots: the first pick sets the
                            // destination and moves to the start, the second sets the start and
                            // moves back, so a third pick replaces the destination.
                            if (editingDestination) {
                                toPoint = pp
                                editingDestination = false // move to the start
                            } else {
                                fromPoint = pp
                                editingDestination = true // both set → destination now
                            }
                        } else {
                            onShowPlaceOnMap(result.place.position, result.place.name)
                        }
                    }
                    is SearchResult.PoiHit -> PoiResultRow(result) {
                        // POI hits follow the same alternating rule as place hits, so both kinds
                        // can serve as start or destination.
                        if (planning) {
                            // Route to/from a POI by its own coordinates.
                            val pp = PlannedPoint(
                                result.poi.id, result.poi.position.lat, result.poi.position.lon,
                                result.poi.name ?: "POI",
                            )
                            if (editingDestination) {
                                toPoint = pp
                                editingDestination = false
                            } else {
                                fromPoint = pp
                                editingDestination = true
                            }
                        } else {
                            // Outside planning, a POI hit opens its detail view by id instead of
                            // moving the map.
                            onOpenPoi(result.poi.id)
                        }
                    }
                }
            }
        }
    }
}

/** Route planner: SKĄD, DOKĄD, transport mode, plan. */
@Composable
private fun RoutePlanner(
    from: PlannedPoint?,
    to: PlannedPoint?,
    editingDestination: Boolean,
    onEditFrom: () -> Unit,
    onEditTo: () -> Unit,
    onClearFrom: () -> Unit,
    onClearTo: () -> Unit,
    onSwap: () -> Unit,
    profile: RoutingProfile,
    onProfileChange: (RoutingProfile) -> Unit,
    onPlan: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 3.dp) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Zaplanuj trasę", style = MaterialTheme.typography.titleMedium)
                Row {
                    TextButton(onClick = onSwap) { Text("Zamień") }
                    TextButton(onClick = onClose) { Text("Zamknij") }
                }
            }

            // The highlighted field is the one the next picked result will fill; the clear button
            // appears only once that field holds a point.
            PlannerField(
                label = "SKĄD",
                value = from?.label ?: "moja pozycja",
                selected = !editingDestination,
                onClick = onEditFrom,
                onClear = if (from != null) onClearFrom else null,
            )
            Spacer(Modifier.height(6.dp))
            // Tapping either field only switches the active slot; the point is chosen from the
            // result list below.
            PlannerField(
                label = "DOKĄD",
                value = to?.label ?: "wybierz z listy poniżej",
                selected = editingDestination,
                onClick = onEditTo,
                onClear = if (to != null) onClearTo else null,
            )

            Spacer(Modifier.height(10.dp))
            // Transport mode as icon tiles.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Each tile gets weight 1f, so the three modes share the row width equally; the
                // tile matching the current profile is highlighted.
                ModeTile(R.drawable.ic_mode_car, "Autem", profile == RoutingProfile.CAR,
                    { onProfileChange(RoutingProfile.CAR) }, Modifier.weight(1f))
                ModeTile(R.drawable.ic_mode_walk, "Pieszo", profile == RoutingProfile.WALK,
                    { onProfileChange(RoutingProfile.WALK) }, Modifier.weight(1f))
                ModeTile(R.drawable.ic_mode_bike, "Rowerem", profile == RoutingProfile.BICYCLE,
                    { onProfileChange(RoutingProfile.BICYCLE) }, Modifier.weight(1f))
            }

            Spacer(Modifier.height(10.dp))
            // Disabled until a destination exists, matching the guard in onPlan, while the start
            // may stay empty.
            Button(
                onClick = onPlan,
                enabled = to != null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Zaplanuj trasę") }
        }
    }
}

@Composable
private fun PlannerField(
    label: String,
    value: String,
    selected: Boolean,
    onClick: () -> Unit,
    onClear: (() -> Unit)?,
) {
    // The whole field is one clickable surface whose colour marks whether it is the slot being
    // edited.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = if (selected)
            MaterialTheme.colorScheme.secondaryContainer
        else
            MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // The label has a fixed 64dp width, so the SKĄD and DOKĄD values start at the same x
            // position.
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.width(64.dp),
            )
            // Weight 1f lets the value take the remaining width and pushes the optional clear
            // button to the right edge.
            Text(value, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            if (onClear != null) TextButton(onClick = onClear) { Text("Wyczyść") }
        }
    }
}

@Composable
private fun ModeTile(
    iconRes: Int,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = if (selected)
            MaterialTheme.colorScheme.primaryContainer
        else
            MaterialTheme.colorScheme.surfaceVariant,
        modifier = modifier,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(vertical = 8.dp),
        ) {
            // contentDescription is null because the text label below already names the mode.
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
            )
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Result row for a geocoded administrative place (city/town/...). */
@Composable
private fun PlaceResultRow(hit: SearchResult.PlaceHit, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(hit.place.name, style = MaterialTheme.typography.titleMedium)
        val kind = PlaceKind.fromId(hit.place.kind)
        // listOfNotNull drops missing parts before joining, so a place with no region and no
        // population shows only its kind label.
        val meta = listOfNotNull(
            CategoryLabels.placeKindLabel(kind),
            hit.place.region,
            hit.place.population?.takeIf { it > 0 }?.let { "%,d mieszk.".format(it) },
        ).joinToString(" · ")
        Text(
            text = meta,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun PoiResultRow(hit: SearchResult.PoiHit, onClick: () -> Unit) {
    val poi = hit.poi
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // A POI without a name is titled by its subcategory label, which then also appears first
        // in the detail line below.
        Text(poi.name ?: CategoryLabels.subcategoryLabel(poi.subcategory), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(2.dp))
        Row {
            // Distance and city are added only when present, so the line may contain just the
            // subcategory label.
            val parts = buildList {
                add(CategoryLabels.subcategoryLabel(poi.subcategory))
                poi.distanceMeters?.let { add(GeoMath.formatDistance(it)) }
                poi.city?.let { add(it) }
            }
            Text(text = parts.joinToString("  ·  "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Opening status (computed locally from opening_hours), or the raw hours as a fallback.
        val spec = OpeningHoursParser.parse(poi.openingHours)
        if (spec != null) {
            // The time is read during composition, so the status reflects the moment of the last
            // recomposition and does not refresh on its own.
            val status = spec.statusAt(LocalDateTime.now())
            // An open status with no closing time is shown as open all day, and a closed status
            // with no opening time is shown as plain "Zamknięte".
            val (text, color) = when (status) {
                is OpenStatus.Open -> (if (status.closesAt != null) "Otwarte do ${status.closesAt}" else "Otwarte całą dobę") to MaterialTheme.colorScheme.primary
                is OpenStatus.Closed -> (if (status.opensAt != null) "Zamknięte — otwarcie o ${status.opensAt}" else "Zamknięte") to MaterialTheme.colorScheme.error
            }
            Text(text, style = MaterialTheme.typography.bodySmall, color = color)
        } else if (poi.openingHours != null) {
            // Reached only when the hours text exists but the parser returned null for it.
            Text("Sprawdź podane godziny: ${poi.openingHours}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
