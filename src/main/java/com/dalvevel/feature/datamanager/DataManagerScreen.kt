/*
 * Renders the data-manager UI purely from the view model's state: free space, the server catalog
 * and layer choices, the running operation, discovered packs and installed packages all come from
 * one collected state object. Every user action goes to a view-model method instead of changing
 * local data. DataManagerScreen lays out the whole page, and ServerSection and PackageCard are
 * stateless pieces fed from the same state. The only local state is the package waiting for delete
 * confirmation. Every button that starts package work is disabled while state.operationRunning is
 * true, and formatBytes gives every size a label in binary units.
 */
package com.dalvevel.feature.datamanager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dalvevel.core.model.DataPackage
import com.dalvevel.core.model.PackageStatus
import com.dalvevel.data.map.PackageOperation

/**
 * Data manager screen: list of installed packages
 * (region, status, sizes, verify/delete) and the import action. Long operations
 * show progress derived from state (step + bytesDone/bytesTotal).
 */
@Composable
fun DataManagerScreen(
    viewModel: DataManagerViewModel,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates from the view model redraw the screen only while it is visible; all reads of state
    // below use the same snapshot within one composition.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Pending deletion confirmation (destructive action → explicit confirm).
    var pendingDelete: DataPackage? by remember { mutableStateOf(null) }

    // SAF folder picker; the chosen tree is passed to the view model.
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri != null) viewModel.importFrom(uri)
    }

    // verticalScroll comes before padding, so the padding sits inside the scrolled content. A lazy
    // list nested in this column would get unbounded height, so every list below is a plain
    // forEach that composes all its items at once.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("Dane mapy", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "Wolne miejsce: ${formatBytes(state.freeSpaceBytes)}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // launch(null) opens the tree picker with no starting location; the result callback
            // above gets the picked tree, or null on cancel, and only a non-null uri reaches
            // importFrom.
            Button(
                onClick = { importLauncher.launch(null) },
                enabled = !state.operationRunning,
            ) { Text("Importuj pakiet") }
            // Unlike import, install and download, refresh is not gated by operationRunning.
            OutlinedButton(
                onClick = viewModel::refresh,
            ) { Text("Szukaj paczek w aplikacjach") }
        }

        Spacer(Modifier.height(16.dp))
        // ServerSection can return early when there is no catalog or the catalog is empty; that
        // only ends its own output, and the progress block and lists below still render.
        ServerSection(state = state, viewModel = viewModel)

        // Operation progress / result (derived from state).
        val op = state.operation
        // The local copy gives the when below a stable value to smart-cast, which a property read
        // through the delegated state does not allow.
        if (op != null) {
            Spacer(Modifier.height(12.dp))
            when (op) {
                is PackageOperation.Progress -> {
                    Text(op.step, style = MaterialTheme.typography.bodySmall)
                    // Guards the division: with bytesTotal at 0 or below the bar shows empty
                    // instead of NaN or a negative fraction. Example: 300 MB done of 1200 MB gives
                    // 0.25.
                    val fraction = if (op.bytesTotal > 0) {
                        op.bytesDone.toFloat() / op.bytesTotal.toFloat()
                    } else {
                        0f
                    }
                    // Progress is passed as a lambda, so the indicator reads fraction when it
                    // draws.
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "${formatBytes(op.bytesDone)} / ${formatBytes(op.bytesTotal)}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                is PackageOperation.Finished ->
                    Text(
                        "✓ ${op.message}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                is PackageOperation.Failed ->
                    Text(
                        "✗ ${op.reason}",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
            }
        }

        // Data packs discovered in other installed apps.
        if (state.installablePacks.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text("Wykryte paczki danych (aplikacje)", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Each pack gets its own card, and install shares the operationRunning gate with
            // import and download, so none can be started while another operation runs.
            state.installablePacks.forEach { pack ->
                Card {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(pack.label, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Region: ${pack.region}  ·  ${formatBytes(pack.sizeBytes)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = { viewModel.installFromPack(pack) },
                            enabled = !state.operationRunning,
                        ) { Text("Zainstaluj") }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }

        Spacer(Modifier.height(16.dp))
        // An empty list shows only the help text; the forEach below then emits nothing.
        if (state.packages.isEmpty()) {
            Text(
                "Brak zainstalowanych pakietów danych.\n\n" +
                    "Najprościej: wpisz wyżej adres serwera WHERE z sieci lokalnej " +
                    "i pobierz region prosto na telefon. Alternatywnie zbuduj pakiet " +
                    "narzędziem where-builder na komputerze (tools/data-builder), " +
                    "skopiuj katalog WHERE-* na telefon i użyj „Importuj pakiet”.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // onDelete only records the package and opens the dialog below, while onVerify calls the
        // view model straight away.
        state.packages.forEach { pkg ->
            PackageCard(
                pkg = pkg,
                busy = state.operationRunning,
                onVerify = { viewModel.verify(pkg) },
                onDelete = { pendingDelete = pkg },
            )
            Spacer(Modifier.height(12.dp))
        }
    }

    // Copied to a local so the dialog's lambdas capture a non-null package that stays fixed after
    // pendingDelete is cleared. The dialog is emitted outside the scrolling Column.
    val toDelete = pendingDelete
    if (toDelete != null) {
        // Dismissing by back or an outside tap, or pressing cancel, clears pendingDelete without
        // deleting. Confirm calls delete first and then clears the state, so the dialog disappears
        // on the next recomposition.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Usunąć pakiet ${toDelete.manifest.region}?") },
            text = { Text("Pliki pakietu zostaną usunięte z urządzenia.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.delete(toDelete)
                    pendingDelete = null
                }) { Text("Usuń") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Anuluj") }
            },
        )
    }
}

/**
 * One card for one installed package: region title, a status line and only the detail lines whose
 * manifest parts exist. Both actions are disabled while busy.
 */
@Composable
private fun PackageCard(
    pkg: DataPackage,
    busy: Boolean,
    onVerify: () -> Unit,
    onDelete: () -> Unit,
) {
    Card {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(pkg.manifest.region, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            // Used as an expression with no else, so the when must cover every PackageStatus;
            // adding a status fails compilation until it gets a text here.
            val statusText = when (pkg.status) {
                PackageStatus.READY -> "✓ gotowe"
                PackageStatus.MISSING_FILES -> "✗ brakuje plików pakietu"
                PackageStatus.INCOMPATIBLE_SCHEMA -> "✗ pakiet wymaga nowszej wersji aplikacji"
                PackageStatus.CORRUPTED -> "✗ uszkodzony manifest"
            }
            Text(statusText, style = MaterialTheme.typography.bodyMedium)
            // map, poi, routing and osmDataDate are each nullable and shown only when present, so
            // a package with only a map gets just the map size line.
            pkg.manifest.map?.let {
                Text("Mapa: ${formatBytes(it.size)}", style = MaterialTheme.typography.bodySmall)
            }
            pkg.manifest.poi?.let {
                Text("POI: ${formatBytes(it.size)}", style = MaterialTheme.typography.bodySmall)
            }
            pkg.manifest.routing?.let {
                // Routing shows its directory rather than a size.
                Text(
                    "Routing: ${it.directory}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            pkg.manifest.osmDataDate?.let {
                Text("Dane OSM: $it", style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onVerify, enabled = !busy) { Text("Zweryfikuj") }
                OutlinedButton(onClick = onDelete, enabled = !busy) { Text("Usuń") }
            }
        }
    }
}

/**
 * Download-from-server flow: address entry → catalog → granular
 * layer selection → download-into-store with progress.
 */
@Composable
private fun ServerSection(
    state: DataManagerUiState,
    viewModel: DataManagerViewModel,
) {
    // Emits straight into the caller's Column with no container of its own, so these items stack
    // in the screen's vertical layout.
    Text("Pobierz z serwera", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Text(
        "Adres serwera WHERE w sieci lokalnej, np. 192.168.1.10:8099",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The field shows state.serverAddress and sends every keystroke to setServerAddress, so
        // the view model owns the text; the Uri keyboard type changes only the soft keyboard
        // layout, not what may be typed.
        OutlinedTextField(
            value = state.serverAddress,
            onValueChange = viewModel::setServerAddress,
            label = { Text("Adres serwera") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.weight(1f),
        )
        // Enabled only for a non-blank address with no catalog load in progress, so repeated taps
        // cannot start overlapping loads; the label becomes an ellipsis while loading.
        Button(
            onClick = viewModel::loadCatalog,
            enabled = state.serverAddress.isNotBlank() && !state.catalogLoading,
        ) { Text(if (state.catalogLoading) "..." else "Połącz") }
    }

    // The error and the catalog are separate fields, so if both are set the error shows above a
    // still-rendered catalog.
    state.catalogError?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }

    // With no catalog the function ends here, leaving only the address row; an empty catalog also
    // stops, after its message.
    val catalog = state.catalog ?: return
    if (catalog.regions.isEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text("Serwer nie udostępnia żadnych pakietów.", style = MaterialTheme.typography.bodySmall)
        return
    }

    Spacer(Modifier.height(12.dp))
    catalog.regions.forEach { region ->
        val expanded = state.expandedRegionId == region.id
        // selectedLayers is keyed by region id, and a region with no entry gets an empty set,
        // which keeps its download button disabled. chosenSize counts only ids that exist in this
        // region's layers; for example, chosen layers of 500 MB and 120 MB give 620 MB.
        val chosen = state.selectedLayers[region.id].orEmpty()
        val chosenSize = region.layers
            .filter { it.id in chosen }
            .sumOf { it.sizeBytes }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Region header — tap to expand.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.toggleRegion(region.id) },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column {
                        Text(region.name, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "${formatBytes(region.totalSizeBytes)} łącznie" +
                                (region.osmDataDate?.let { "  ·  dane OSM $it" }.orEmpty()),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // expandedRegionId holds a single id, so at most one region is expanded at a
                    // time.
                    Text(if (expanded) "▲" else "▼")
                }

                if (expanded) {
                    Spacer(Modifier.height(8.dp))
                    // isInstalled takes region.region, not the id used for expansion and
                    // selection, and is called during composition, so it runs again whenever this
                    // region's content recomposes.
                    val installed = viewModel.isInstalled(region.region)
                    region.layers.forEach { layer ->
                        val locked = layer.required && !installed // required core not installed yet → lock
                        // A locked row is not clickable and its Checkbox gets a null
                        // onCheckedChange, which makes it non-interactive. In an unlocked row both
                        // the row and the box call toggleLayer, so the whole row acts as one tap
                        // target. A locked box still shows checked or unchecked from the
                        // selection.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !locked) {
                                    viewModel.toggleLayer(region.id, layer.id)
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = layer.id in chosen,
                                onCheckedChange = if (locked) {
                                    null
                                } else {
                                    { viewModel.toggleLayer(region.id, layer.id) }
                                },
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                // Locked layers get one suffix, required layers that are already
                                // usable get another, and optional layers get none.
                                Text(
                                    layer.name + when {
                                        locked -> "  (wymagana)"
                                        layer.required -> "  (masz)"
                                        else -> ""
                                    },
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Text(
                                    layer.description,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            Text(
                                formatBytes(layer.sizeBytes),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Strict less-than: a selection exactly equal to free space counts as not
                    // fitting, so 2.0 GB chosen with 2.0 GB free shows the warning and disables
                    // download.
                    val fits = chosenSize < state.freeSpaceBytes
                    Text(
                        "Do pobrania: ${formatBytes(chosenSize)}" +
                            if (fits) "" else "  — za mało miejsca!",
                        color = if (fits) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Download needs a non-empty selection, enough space and no running operation;
                    // only the region is passed, and the selection is not among the call's
                    // arguments.
                    Spacer(Modifier.height(8.dp))
                    // A running package operation disables downloads too — one
                    // package operation at a time.
                    Button(
                        onClick = { viewModel.downloadRegion(region) },
                        enabled = chosen.isNotEmpty() && fits && !state.operationRunning,
                    ) {
                        Text("Pobierz region")
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Thresholds are powers of 1024; GB and MB get one decimal and KB is rounded to a whole number.
 * Example: 1_572_864 gives 1.5 MB and 1536 gives 2 KB. Values below 1024, including negatives,
 * print as raw bytes. format uses the default locale, so the decimal separator may be a comma.
 */
private fun formatBytes(bytes: Long): String = when {
    // 1L shl 30 is 1073741824, so exactly 1 GiB prints as 1.0 GB.
    bytes >= 1L shl 30 -> "%.1f GB".format(bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> "%.0f KB".format(bytes / (1L shl 10).toDouble())
    else -> "$bytes B"
}
