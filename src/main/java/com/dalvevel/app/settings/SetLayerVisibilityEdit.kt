/*
 * Copies a LayerVisibility's four layer flags into preferences. The class is itself a suspend
 * (MutablePreferences) -> Unit, so it can be passed wherever such an edit is expected.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.dalvevel.app.settings.AppSettings.Companion.KEY_LAYER_CONTOURS
import com.dalvevel.app.settings.AppSettings.Companion.KEY_LAYER_POI
import com.dalvevel.app.settings.AppSettings.Companion.KEY_LAYER_TERRAIN
import com.dalvevel.app.settings.AppSettings.Companion.KEY_LAYER_TRAILS
import com.dalvevel.feature.map.LayerVisibility

internal class SetLayerVisibilityEdit(private val layers: LayerVisibility) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Each call writes all four keys, so the stored layer set is replaced as a whole and not
        // merged.
        p[KEY_LAYER_POI] = layers.poi
        p[KEY_LAYER_TERRAIN] = layers.terrain
        p[KEY_LAYER_TRAILS] = layers.trails
        p[KEY_LAYER_CONTOURS] = layers.contours
    }
}
