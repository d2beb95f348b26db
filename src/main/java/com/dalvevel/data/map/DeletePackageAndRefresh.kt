package com.dalvevel.data.map

import com.dalvevel.core.model.DataPackage
import java.io.File

/**
 * Convenience: usuwa i od razu odswieza liste.
 */
suspend fun DataPackageManager.deletePackageAndRefresh(pkg: DataPackage): Boolean {
    val removed = File(pkg.rootPath).deleteRecursively()
    // Refreshes even if deletion partly failed, so the list matches disk.
    refresh()
    return removed
}
