/*
 * Supplies a MaterialTheme whose color scheme is one of two fixed palettes, chosen by the
 * darkTheme flag, which defaults to the system dark-mode setting.
 */
package com.dalvevel.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Background and surface share one color; roles not set here keep the lightColorScheme defaults.
 */
private val LightColors =
    lightColorScheme(
        primary = Color(0xFF2F5DA8),
        secondary = Color(0xFFD3542E),
        background = Color(0xFFFDFBF7),
        surface = Color(0xFFFDFBF7),
    )

/**
 * Sets the same four roles as the light palette; every other role falls back to the
 * darkColorScheme defaults.
 */
private val DarkColors =
    darkColorScheme(
        primary = Color(0xFF9BB8E8),
        secondary = Color(0xFFE8926E),
        background = Color(0xFF15171C),
        surface = Color(0xFF15171C),
    )

/**
 * App theme. Uses the static light or dark color scheme above.
 */
@Composable
fun WhereTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme =
        when {
            darkTheme -> {
                DarkColors
            }

            else -> {
                LightColors
            }
        }

    // Content is composed inside MaterialTheme, so it reads the chosen palette through
    // MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
