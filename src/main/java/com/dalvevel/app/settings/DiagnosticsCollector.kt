/*
 * Reads the diagnostics flag from each Preferences snapshot and passes it on as a Boolean;
 * DiagnosticsFlow wraps its caller's collector in this class.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences

import com.dalvevel.app.settings.AppSettings.Companion.KEY_DIAGNOSTICS

import kotlinx.coroutines.flow.FlowCollector

class DiagnosticsCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false.
        val enabled = value[KEY_DIAGNOSTICS] ?: false
        collector.emit(enabled)
    }
}
