/*
 * Stores a MapOrientation in preferences as its enum constant name, as a suspend edit over
 * MutablePreferences.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.dalvevel.app.settings.AppSettings.Companion.KEY_MAP_ORIENTATION
import com.dalvevel.feature.map.MapOrientation

internal class SetMapOrientationEdit(private val orientation: MapOrientation) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // The saved string is the constant's name, so renaming a constant changes what gets
        // written.
        p[KEY_MAP_ORIENTATION] = orientation.name
    }
}
