package com.dalvevel.data.map

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun emitCopyProgress(
    copied: Ref.LongRef,
    collector: FlowCollector<PackageOperation>,
    totalBytes: Long,
    delta: Long,
) {
    // The total is shared across calls, so progress reports cumulative bytes, not the delta.
    copied.element += delta
    collector.emit(PackageOperation.Progress("Kopiowanie pakietu", copied.element, totalBytes))
}
