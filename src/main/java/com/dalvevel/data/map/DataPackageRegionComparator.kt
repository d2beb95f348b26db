/*
 * Orders data packages ascending by manifest region using compareValues, which sorts a null region
 * first.
 */
package com.dalvevel.data.map

import com.dalvevel.core.model.DataPackage
import kotlin.comparisons.compareValues

/** Sortowanie pakietow rosnaco po regionie. */
class DataPackageRegionComparator : Comparator<DataPackage> {
    override fun compare(a: DataPackage, b: DataPackage): Int = compareValues(a.manifest.region, b.manifest.region)
}
