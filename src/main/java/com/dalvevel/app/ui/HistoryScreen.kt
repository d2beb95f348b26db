/*
 * Shows the on-device history list from UserDatabase and lets the user open a place, show a stored
 * position on the map, delete one entry or clear them all. The list is loaded on Dispatchers.IO
 * inside a LaunchedEffect keyed by reloadKey. Every change made from this screen increments
 * reloadKey, which reruns the effect and re-reads the whole list rather than editing it in place.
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
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvevel.core.database.HistoryRow
import com.dalvevel.core.database.UserDatabase
import com.dalvevel.core.model.GeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Kinds of history entries.
const val KIND_SEARCH = 0
const val KIND_PLACE = 1
const val KIND_ROUTE = 2

@Composable
fun HistoryScreen(
  userDatabase: UserDatabase,
  onOpenPoi: (poiId: Long) -> Unit,
  onShowOnMap: (GeoPoint) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Starts empty, so the empty-state text shows until the first load finishes.
  var entries by remember { mutableStateOf(emptyList<HistoryRow>()) }
  // Only a trigger: its value is never read, and each increment restarts the effect below.
  var reloadKey by remember { mutableIntStateOf(0) }
  // A change of reloadKey cancels any load still running and starts a new one.
  LaunchedEffect(reloadKey) {
    entries = withContext(Dispatchers.IO) { userDatabase.listHistory() }
  }

  Column(modifier = modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
      Text("Historia", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
      // The clear button appears only while at least one entry is loaded.
      if (entries.isNotEmpty()) {
        TextButton(onClick = {
          userDatabase.clearHistory()
          reloadKey++
        }) { Text("Wyczyść") }
      }
    }
    Spacer(Modifier.height(8.dp))
    if (entries.isEmpty()) {
      Text(
        "Brak wpisów. Historia zapisuje wyszukiwania i oglądane miejsca wyłącznie na tym urządzeniu; można ją wyłączyć w Ustawieniach.",
        style = MaterialTheme.typography.bodyMedium,
      )
    }
    // Still composed when entries is empty, but then it has no rows.
    LazyColumn {
      // Keys by id so row state follows the same entry after deletions; duplicate ids would make
      // LazyColumn throw.
      items(entries, key = { it.id }) { entry ->
        HistoryEntry(entry, onOpenPoi, onShowOnMap, userDatabase) { reloadKey++ }
      }
    }
  }
}

/** Wiersz historii: miejsce otwiera kartę, wpis z pozycją pokazuje ją na mapie, „Usuń” kasuje wpis. */
@Composable
private fun HistoryEntry(
  entry: HistoryRow,
  onOpenPoi: (poiId: Long) -> Unit,
  onShowOnMap: (GeoPoint) -> Unit,
  userDatabase: UserDatabase,
  onChanged: () -> Unit,
) {
  // For example, a search for "kawa" reads "Szukano: kawa", and a route with a null name falls
  // back to its text. Any other kind shows name, then text, then an empty string.
  val label = when (entry.kind) {
    KIND_SEARCH -> "Szukano: ${entry.text.orEmpty()}"
    KIND_ROUTE -> "Trasa: ${entry.name ?: entry.text.orEmpty()}"
    else -> entry.name ?: entry.text.orEmpty()
  }
  Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
    Text(
      label,
      style = MaterialTheme.typography.bodyLarge,
      modifier = Modifier
        .weight(1f)
        .clickable(enabled = entry.poiId != null) { entry.poiId?.let(onOpenPoi) }
        .padding(vertical = 8.dp),
    )
    entry.position?.let { position ->
      TextButton(onClick = { onShowOnMap(position) }) { Text("Na mapie") }
    }
    // onChanged makes the parent reload, so the deleted row disappears once the list is re-read.
    TextButton(onClick = {
      userDatabase.removeHistoryEntry(entry.id)
      onChanged()
    }) { Text("Usuń") }
  }
}
