/*
 * Renders the details card for one place from PlaceViewModel state, with a loading spinner or a
 * not-found message standing in until a place is present. The card shows the place's attributes
 * and opening status, a routing profile picker, and action chips for route, favorite, map, call,
 * website and share. Route requests go to the view model. The outcome comes back through state,
 * where an effect passes a successful route to the caller and RoutingOutcomeRow describes it.
 * Saving a new favorite goes through a folder picker dialog, while an existing favorite is toggled
 * directly.
 */
package com.dalvevel.feature.place

import android.content.Intent
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dalvevel.core.common.CategoryLabels
import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.common.OpenStatus
import com.dalvevel.core.common.OpeningHoursParser
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.Poi
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.core.model.Wheelchair
import java.time.LocalDateTime
import java.util.Locale

/**
 * Place details card: attributes, opening status, routing profile chips and actions.
 * Route labels state that the estimate is offline and has no traffic data.
 */
@Composable
fun PlaceCard(
    viewModel: PlaceViewModel,
    userPosition: GeoPoint?,
    onShowOnMap: (Poi) -> Unit,
    onRouteReady: (RouteResult, GeoPoint) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // Collected with lifecycle awareness, so each new state emitted while the screen is active
    // recomposes the card.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val poi = state.poi
    // Local UI state kept with remember. It survives recomposition, not configuration changes, and
    // the profile always starts as CAR.
    var routingProfile by remember { mutableStateOf(RoutingProfile.CAR) }
    var showFolderPicker by remember { mutableStateOf(false) }

    // The dialog exists only while showFolderPicker is true. Picking a folder hides it first and
    // then saves into that folder.
    if (showFolderPicker) {
        FolderPickerDialog(
            onDismiss = { showFolderPicker = false },
            onPick = { folder ->
                showFolderPicker = false
                viewModel.toggleFavorite(folder)
            },
        )
    }

    val routing = state.routing
    // Keyed on the routing outcome, so onRouteReady fires once per new outcome value rather than
    // on every recomposition. It never fires while the place is null.
    LaunchedEffect(routing) {
        if (routing is RoutingOutcome.Success && poi != null) {
            onRouteReady(routing.route, poi.position)
        }
    }

    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Loading is checked before the null place, so a place that is still loading shows the
        // spinner, not the not-found text. return@Column skips the rest of the column content.
        if (state.loading) {
            CircularProgressIndicator(modifier = Modifier.padding(24.dp))
            return@Column
        }
        if (poi == null) {
            Text("Nie znaleziono obiektu w bazie danych.", modifier = Modifier.padding(24.dp))
            return@Column
        }

        // Without a display name the title falls back to the subcategory label, so the heading and
        // the subtitle below can read the same.
        val title = poi.displayName ?: CategoryLabels.subcategoryLabel(poi.subcategory)
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Text(
                CategoryLabels.subcategoryLabel(poi.subcategory),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            poi.stars?.let {
                // Star counts are clamped, so 7 shows five stars and 0 or a negative value shows
                // one.
                val starCount = it.coerceIn(1, 5)
                Text("★".repeat(starCount), style = MaterialTheme.typography.bodyMedium)
            }
            // Straight-line haversine distance, shown only when the user's position is known.
            userPosition?.let { pos ->
                val meters = GeoMath.haversineMeters(pos, poi.position)
                Text(GeoMath.formatDistance(meters), style = MaterialTheme.typography.bodyMedium)
            }
        }

        OpeningStatusRow(poi)

        // Attribute rows, each shown only when the value is present.
        Spacer(Modifier.height(4.dp))
        poi.addressLine?.let { InfoRow("Adres", it) }
        poi.phone?.let { InfoRow("Telefon", it) }
        poi.website?.let { InfoRow("Strona", it) }
        poi.email?.let { InfoRow("E-mail", it) }
        poi.openingHours?.let { InfoRow("Godziny", it) }
        // Semicolon-separated values read as a list, so "pizza;kebab" shows as "pizza,kebab".
        poi.cuisine?.let { InfoRow("Kuchnia", it.replace(';', ',')) }
        poi.brand?.let { InfoRow("Marka", it) }
        poi.operator?.let { InfoRow("Operator", it) }
        poi.wheelchair?.let {
            // The when is used as a value, so it must cover every Wheelchair case, and a new case
            // needs a label here.
            val wheelchairLabel = when (it) {
                Wheelchair.YES -> "Dostępne dla wózków"
                Wheelchair.NO -> "Niedostępne dla wózków"
                Wheelchair.LIMITED -> "Częściowo dostępne dla wózków"
            }
            InfoRow("Dostępność", wheelchairLabel)
        }
        // A null flag hides the row, while true and false each get their own label.
        poi.internetAccess?.let { InfoRow("Internet", if (it) "Tak" else "Brak") }
        poi.fee?.let { InfoRow("Opłata", if (it) "Płatne" else "Bezpłatne") }
        poi.description?.let { InfoRow("Opis", it) }

        Spacer(Modifier.height(8.dp))
        // The chips act as a single choice because routingProfile holds one value. The choice is
        // read only when the route chip is clicked.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = routingProfile == RoutingProfile.CAR,
                onClick = { routingProfile = RoutingProfile.CAR },
                label = { ProfileChipLabel(R.drawable.ic_profile_car, "Samochód") },
            )
            FilterChip(
                selected = routingProfile == RoutingProfile.WALK,
                onClick = { routingProfile = RoutingProfile.WALK },
                label = { ProfileChipLabel(R.drawable.ic_profile_walk, "Pieszo") },
            )
            FilterChip(
                selected = routingProfile == RoutingProfile.BICYCLE,
                onClick = { routingProfile = RoutingProfile.BICYCLE },
                label = { ProfileChipLabel(R.drawable.ic_profile_bike, "Rower") },
            )
        }

        Spacer(Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The chip is disabled without a position or while routing runs. The onClick still
            // checks the position itself before calling requestRoute.
            AssistChip(
                onClick = {
                    if (userPosition != null) viewModel.requestRoute(userPosition, routingProfile)
                },
                label = { Text(if (state.routingInProgress) "Liczenie..." else "Trasa") },
                enabled = userPosition != null && !state.routingInProgress,
            )
            // Already saved calls toggleFavorite() with no folder. Not yet saved opens the folder
            // picker, which passes the chosen folder.
            AssistChip(
                onClick = {
                    if (state.favoriteId != null) {
                        viewModel.toggleFavorite()
                    } else {
                        showFolderPicker = true
                    }
                },
                label = { Text(if (state.favoriteId != null) "Zapisano ✓" else "Zapisz") },
            )
            AssistChip(
                onClick = { onShowOnMap(poi) },
                label = { Text("Pokaż na mapie") },
            )
        }

        // Call, website and share actions.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            // The phone string goes into the tel: URI unchanged.
            poi.phone?.let { phone ->
                AssistChip(
                    onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) },
                    label = { Text("Zadzwoń") },
                )
            }
            poi.website?.let { website ->
                AssistChip(
                    onClick = {
                        val url = if (website.startsWith("http")) website else "https://$website"
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    },
                    label = { Text("Strona") },
                )
            }
            // The shared text has three lines: the name, the coordinates with six decimals, and a
            // geo: URI. Locale.ROOT keeps '.' as the decimal separator, so 52.2297, 21.0122
            // becomes "geo:52.229700,21.021200" even under a locale that writes decimal commas.
            AssistChip(
                onClick = {
                    val placeName = poi.displayName ?: CategoryLabels.subcategoryLabel(poi.subcategory)
                    // The name is passed as an argument so a '%' in it is not read as a format specifier.
                    val shareText = String.format(
                        Locale.ROOT,
                        "%s\n%.6f, %.6f\ngeo:%.6f,%.6f",
                        placeName, poi.position.lat, poi.position.lon, poi.position.lat, poi.position.lon,
                    )
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                // Wrapped in a chooser so the user picks the receiving app each
                                // time.
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, shareText)
                            },
                            "Udostępnij miejsce",
                        ),
                    )
                },
                label = { Text("Udostępnij") },
            )
        }

        // Routing outcome — honest wording about absent traffic data.
        state.routing?.let { outcome -> RoutingOutcomeRow(outcome) }

        // Bottom padding so the last row isn't flush with the scroll end.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Shows the current open/closed status. When the opening hours can't be parsed, asks the
 * user to check the given hours instead of guessing.
 */
@Composable
private fun OpeningStatusRow(poi: Poi) {
    // A null spec covers both missing and unparseable hours. A hint appears only when hours text
    // exists, and with no hours nothing is shown.
    val spec = OpeningHoursParser.parse(poi.openingHours)
    if (spec == null) {
        if (poi.openingHours != null) {
            Text(
                "Sprawdź podane godziny",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }
    // The time is read during composition, so the label changes only when this row recomposes, not
    // as the clock passes a boundary.
    val now = LocalDateTime.now()
    // A null closing time while open reads as open all day. A null opening time while closed gives
    // a plain closed label.
    val label = when (val status = spec.statusAt(now)) {
        is OpenStatus.Open -> if (status.closesAt != null) "Otwarte do ${status.closesAt}" else "Otwarte całą dobę"
        is OpenStatus.Closed -> if (status.opensAt != null) "Zamknięte — otwarcie o ${status.opensAt}" else "Zamknięte"
    }
    Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
}

/**
 * One label/value line, with the muted label separated from the value by a 12 dp gap.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(end = 12.dp), style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Maps each outcome to a message and an error flag. Success is drawn in the primary color and
 * every other case in the error color.
 */
@Composable
private fun RoutingOutcomeRow(outcome: RoutingOutcome) {
    val (text, isError) = when (outcome) {
        is RoutingOutcome.Success -> {
            val distance = GeoMath.formatDistance(outcome.route.distanceMeters)
            // Integer truncation, so 125 s shows as 2 min and anything under 60 s shows as 0 min.
            val minutes = (outcome.route.durationSeconds / 60).toInt()
            "Trasa: $distance, ok. $minutes min (szacunek offline, bez danych o ruchu)" to false
        }
        is RoutingOutcome.NoRouteFound -> "Nie znaleziono trasy: ${outcome.reason}" to true
        is RoutingOutcome.Unavailable -> outcome.reason to true
        is RoutingOutcome.Error -> outcome.message to true
    }
    Text(
        text,
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * A 28 dp icon followed by the profile name. The icon has no content description because the text
 * beside it already names the profile.
 */
@Composable
private fun ProfileChipLabel(
    @DrawableRes iconRes: Int,
    text: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(text)
    }
}
