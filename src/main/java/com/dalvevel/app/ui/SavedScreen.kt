/*
 * Renders the saved tab, where a local flag picks between a history list and a favourites list;
 * both get the same UserDatabase and navigation callbacks. The favourites list reads all rows from
 * the database on the IO dispatcher, groups them by folder in sorted folder order, and shows each
 * group under a header with its count. Removing a row calls back to bump a key, which reruns the
 * load so the list shows the change.
 */
package com.dalvevel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvevel.core.database.FavoriteRow
import com.dalvevel.core.database.UserDatabase
import com.dalvevel.core.model.GeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Zakładka „Zapisane” — przełącznik ulubionych / historii przeglądania. */
@Composable
fun SavedScreen(
    userDatabase: UserDatabase,
    onOpenPoi: (Long) -> Unit,
    onShowOnMap: (GeoPoint?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps the choice only while this composable stays in composition; it starts on
    // favourites.
    var showHistory by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // itemShape(index, count) shapes the buttons as the first and second of a two-part
            // row.
            SegmentedButton(
                selected = !showHistory,
                onClick = { showHistory = false },
                shape = SegmentedButtonDefaults.itemShape(0, 2),
                label = { Text("Ulubione") },
            )
            SegmentedButton(
                selected = showHistory,
                onClick = { showHistory = true },
                shape = SegmentedButtonDefaults.itemShape(1, 2),
                label = { Text("Historia") },
            )
        }
        // Only one list is composed at a time, so leaving favourites drops its loaded rows and
        // coming back loads them again.
        if (showHistory) {
            HistoryScreen(userDatabase, onOpenPoi, onShowOnMap)
        } else {
            FavoritesList(userDatabase, onOpenPoi, onShowOnMap)
        }
    }
}

@Composable
private fun FavoritesList(
    userDatabase: UserDatabase,
    onOpenPoi: (Long) -> Unit,
    onShowOnMap: (GeoPoint?) -> Unit,
) {
    // Starts empty, so the empty-state message shows until the first load completes.
    var favorites by remember { mutableStateOf<List<FavoriteRow>>(emptyList()) }
    // Bumped after an item changes to reload the list
    var reloadKey by remember { mutableIntStateOf(0) }

    // Runs on entry and again on every reloadKey change; the query runs on Dispatchers.IO and the
    // result is assigned back in the effect's scope.
    LaunchedEffect(reloadKey) {
        favorites = withContext(Dispatchers.IO) { userDatabase.listFavorites() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (favorites.isEmpty()) {
            Text(
                text = "Brak zapisanych miejsc. Użyj przycisku „Zapisz” na karcie obiektu i wybierz folder.",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Folders come out in the natural order of their key, e.g. rows in folders B, A, B
            // give headers A (1) then B (2); within a folder rows keep the order listFavorites
            // returned.
            val grouped = favorites.groupBy { it.folder }.toSortedMap()
            LazyColumn {
                // The "hdr-" prefix keeps header keys apart from row keys, since LazyColumn needs
                // every key to be unique.
                grouped.forEach { (folder, items) ->
                    item(key = "hdr-$folder") {
                        Text(
                            text = "$folder  (${items.size})",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                        )
                    }
                    // Row keys are the favourite ids, so an id must not appear in two folders;
                    // onChanged bumps reloadKey to refetch.
                    items(items, key = { it.id }) { fav ->
                        FavoriteItem(fav, userDatabase, onOpenPoi, onShowOnMap, onChanged = { reloadKey++ })
                    }
                }
                // Trailing 88 dp of blank space lets the last row scroll up past the bottom edge
                // of the list.
                item { Spacer(Modifier.height(88.dp)) }
            }
        }
    }
}

/** Wiersz ulubionego: otwiera kartę miejsca, pokazuje je na mapie albo usuwa. */
@Composable
private fun FavoriteItem(
    fav: FavoriteRow,
    userDatabase: UserDatabase,
    onOpenPoi: (Long) -> Unit,
    onShowOnMap: (GeoPoint?) -> Unit,
    onChanged: () -> Unit,
) {
    // The weighted column takes the width left by the two buttons; its tap sends a non-null poiId
    // to onOpenPoi, otherwise fav.position, which may be null, to onShowOnMap.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // A favourite without a POI (own point) has no card; tapping it shows it on the map.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable { fav.poiId?.let(onOpenPoi) ?: onShowOnMap(fav.position) }
                .padding(vertical = 8.dp),
        ) {
            Text(fav.name, style = MaterialTheme.typography.bodyLarge)
            // The note line appears only when the favourite has a note.
            fav.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        TextButton(onClick = { onShowOnMap(fav.position) }) { Text("Na mapie") }
        // removeFavorite runs right in the click handler, unlike the load in FavoritesList, and
        // onChanged then makes that list refetch so the row disappears.
        TextButton(onClick = {
            userDatabase.removeFavorite(fav.id)
            onChanged()
        }) { Text("Usuń") }
    }
}
