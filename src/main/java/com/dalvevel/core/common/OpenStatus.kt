/*
 * Open or closed state, each with an optional time of the next change.
 */
package com.dalvevel.core.common

import java.time.LocalTime

sealed interface OpenStatus {
    data class Open(val closesAt: LocalTime?) : OpenStatus
    data class Closed(val opensAt: LocalTime?) : OpenStatus
}
