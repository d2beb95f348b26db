/*
 * Exposes a Preferences flow as a Boolean flow: each collect runs one upstream collection and
 * sends every snapshot through a new DiagnosticsCollector.
 */
package com.dalvevel.app.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DiagnosticsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DiagnosticsCollector(collector))
    }
}
