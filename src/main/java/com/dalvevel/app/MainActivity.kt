/*
 * Builds the activity's Compose content from the application-wide container. The stored theme mode
 * is collected as state and resolved to a dark flag. That flag is copied into the container's map
 * night mode and then themes the root screen.
 */
package com.dalvevel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dalvevel.app.settings.ThemeMode
import com.dalvevel.app.ui.WhereRoot
import com.dalvevel.app.ui.theme.WhereTheme

/** Ekran startowy: WhereRoot w motywie jasnym lub ciemnym wedlug ustawienia motywu. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container is read once. The cast relies on the application class being
        // WhereApplication, whose onCreate fills the container before any activity is created.
        val container = (application as WhereApplication).container
        setContent {
            // Until the settings flow emits, AUTO is used, so the first frame follows the system
            // theme.
            val themeMode by container.appSettings.themeMode.collectAsStateWithLifecycle(ThemeMode.AUTO)
            val dark = when (themeMode) {
                ThemeMode.AUTO -> isSystemInDarkTheme()
                ThemeMode.DAY -> false
                ThemeMode.NIGHT -> true
            }
            // Styl mapy (dzienny/nocny) idzie za motywem aplikacji.
            LaunchedEffect(dark) { container.mapNightMode.value = dark }
            WhereTheme(darkTheme = dark) {
                WhereRoot(container)
            }
        }
    }
}
