/*
 * Shows a dialog for picking a folder name, either by tapping one of the preset names or by typing
 * a custom one and confirming. Each choice reaches the caller through onPick as a plain string.
 * Tapping outside the dialog and the cancel button both call onDismiss. The dialog keeps no
 * visibility state of its own, so the caller decides whether to hide it after either callback.
 */
package com.dalvevel.feature.place

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Preset names are listed in this order, and each is passed to onPick exactly as written, without
 * trimming.
 */
val DEFAULT_FOLDERS = listOf("Ulubione", "Chcę odwiedzić", "Nocleg", "Praca")

@Composable
fun FolderPickerDialog(
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The confirm button stays disabled while this text is blank and sends it trimmed, so "  Home
    // " arrives as "Home".
    var custom by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Dodaj do folderu") },
        text = {
            Column {
                // Tapping a row picks that preset at once and ignores any typed text.
                DEFAULT_FOLDERS.forEach { folder ->
                    Text(
                        text = folder,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(folder) }
                            .padding(vertical = 12.dp),
                    )
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = custom,
                    onValueChange = { custom = it },
                    label = { Text("Własna nazwa folderu") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onPick(custom.trim()) },
                enabled = custom.isNotBlank(),
            ) { Text("Potwierdź") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Anuluj") }
        },
    )
}
