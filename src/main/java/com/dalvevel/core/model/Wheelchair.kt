/*
 * Maps stored integer ids to wheelchair access levels, returning null for null or unknown ids.
 */
package com.dalvevel.core.model

/**
 * Wheelchair accessibility for a POI.
 */
enum class Wheelchair(val id: Int) {
    NO(0),
    LIMITED(1),
    YES(2),
    ;

    companion object {
        fun fromId(id: Int?): Wheelchair? = id?.let { current ->
            entries.firstOrNull { it.id == current }
        }
    }
}
