/*
 * Status of a data package: READY or one of three problem states.
 */
package com.dalvevel.core.model

enum class PackageStatus {
    READY,
    MISSING_FILES,
    INCOMPATIBLE_SCHEMA,
    CORRUPTED,
}
