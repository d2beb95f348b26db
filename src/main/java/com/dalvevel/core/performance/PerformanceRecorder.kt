/*
 * Accumulates how long the device spent in each thermal state and rendering mode across successive
 * sample calls, and formats the totals as a text report. Each sample closes the interval since the
 * previous sample and charges it to the state and mode stored at that previous call, so the first
 * call only starts the clock. Headroom values and state changes are kept as lists for the report.
 * Every public method is synchronized on the instance, so sampling and reporting do not
 * interleave.
 */
package com.dalvevel.core.performance

/**
 * Performance Diagnostics Recorder.
 *
 * Observes thermal state, rendering budgets and thermal headroom over time and
 * produces a text report.
 *
 * Privacy: records only timing of states and headroom — never coordinates,
 * routes or destinations.
 */
class PerformanceRecorder(
    private val deviceModel: String,
    private val androidRelease: String,
    private val apiLevel: Int,
    private val appVersion: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // One change of thermal state; atMillis is the clock time of the sample that first saw the new
    // state.
    data class Transition(
        val atMillis: Long,
        val from: ThermalState,
        val to: ThermalState,
        val navigating: Boolean,
    )

    // A state gets a key only once some interval is charged to it, which is how report skips
    // states never held.
    private val timeInState = linkedMapOf<ThermalState, Long>()
    private val timeInMode = linkedMapOf<PerformanceMode, Long>()
    // Kept whole until reset because the report needs the maximum, the mean and the count.
    private val headroomSamples = mutableListOf<Float>()
    private val transitions = mutableListOf<Transition>()

    // Clock time of the first sample since construction or reset; null means nothing has been
    // sampled yet.
    private var startedAt: Long? = null
    // The report measures total time up to this sample, not up to the current clock.
    private var lastSampleAt: Long = 0L
    private var lastState: ThermalState? = null
    private var lastMode: PerformanceMode? = null
    private var navigationMillis: Long = 0L

    @Synchronized
    fun sample(thermal: ThermalState, headroom: Float?, navigating: Boolean) {
        val now = clock()
        if (startedAt == null) {
            startedAt = now
        }

        val previous = lastState
        if (previous != null) {
            // A clock that goes backwards adds zero. Example: SEVERE sampled at 1000, then
            // CRITICAL at 4000, adds 3000 ms to SEVERE and records one transition at 4000.
            val delta = (now - lastSampleAt).coerceAtLeast(0L)
            timeInState[previous] = (timeInState[previous] ?: 0L) + delta
            lastMode?.let { timeInMode[it] = (timeInMode[it] ?: 0L) + delta }
            // Navigation time follows the flag passed with this sample, while mode time follows
            // the mode stored at the previous one.
            if (navigating) navigationMillis += delta
            if (previous != thermal) {
                transitions += Transition(now, previous, thermal, navigating)
            }
        }

        // Null headroom is skipped, so the sample count can be lower than the number of calls.
        headroom?.let { headroomSamples += it }

        lastState = thermal
        // The mode implied now, to be charged with the next interval.
        lastMode = PerformancePolicy.modeFor(thermal, navigating)
        lastSampleAt = now
    }

    @Synchronized
    fun reset() {
        timeInState.clear()
        timeInMode.clear()
        headroomSamples.clear()
        transitions.clear()
        startedAt = null
        lastState = null
        lastMode = null
        navigationMillis = 0L
    }

    // True only after at least two samples, because the first sample charges no time.
    @Synchronized
    fun hasData(): Boolean = startedAt != null && timeInState.isNotEmpty()

    // The latest state is not counted until a later sample charges time to it; returns UNKNOWN if
    // only UNKNOWN was charged.
    @Synchronized
    fun worstState(): ThermalState =
        timeInState.keys.filter { it != ThermalState.UNKNOWN }.maxByOrNull { it.ordinal }
            ?: ThermalState.UNKNOWN

    @Synchronized
    fun report(thermalApiAvailable: Boolean): String {
        // Zero before any sample. A first sample at 10000 and a last at 75000 give 65000 ms,
        // printed as 1m 5s.
        val totalMillis = startedAt?.let { (lastSampleAt - it).coerceAtLeast(0L) } ?: 0L
        val sb = StringBuilder()
        sb.appendLine("WHERE — raport termiczny")
        sb.appendLine("urządzenie: $deviceModel")
        sb.appendLine("Android $androidRelease (API $apiLevel)")
        sb.appendLine("wersja: $appVersion")
        sb.appendLine("czas obserwacji: ${formatDuration(totalMillis)}")
        sb.appendLine("w tym prowadzenie: ${formatDuration(navigationMillis)}")
        sb.appendLine()

        if (!thermalApiAvailable) {
            sb.appendLine("UWAGA: to urządzenie nie udostępnia Thermal API")
            sb.appendLine("(wymaga Androida 10+). Stan termiczny nieznany.")
            sb.appendLine()
        }

        sb.appendLine("stan termiczny:")
        if (timeInState.isEmpty()) {
            sb.appendLine("  brak pomiarów")
        } else {
            // Lines follow enum order, not the order in which states were first seen.
            ThermalState.entries.forEach { state ->
                val millis = timeInState[state] ?: return@forEach
                // Integer division rounds shares down, so the lines may sum to less than 100%.
                sb.appendLine("  ${state.name.padEnd(9)} ${formatDuration(millis)}  (${percent(millis, totalMillis)})")
            }
        }
        sb.appendLine()

        sb.appendLine("tryb renderowania:")
        if (timeInMode.isEmpty()) {
            sb.appendLine("  brak pomiarów")
        } else {
            PerformanceMode.entries.forEach { mode ->
                val millis = timeInMode[mode] ?: return@forEach
                // The FPS label is looked up from the current policy table and is not stored at
                // sample time.
                val fps = PerformancePolicy.forMode(mode).maximumFps
                sb.appendLine("  ${mode.name.padEnd(14)} ${formatDuration(millis)}  (limit $fps FPS)")
            }
        }

        if (headroomSamples.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("zapas termiczny (1.0 = próg dławienia):")
            val max = headroomSamples.max()
            val avg = headroomSamples.average()
            sb.appendLine("  maks. ${"%.2f".format(max)}   śr. ${"%.2f".format(avg)}   próbek ${headroomSamples.size}")
        }

        if (transitions.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("zmiany stanu (${transitions.size}):")
            // Only the last 15 are listed, with times shown as offsets from the first sample,
            // while the header counts every transition.
            transitions.takeLast(MAX_TRANSITIONS_SHOWN).forEach { t ->
                val at = startedAt?.let { formatDuration(t.atMillis - it) } ?: "?"
                val mode = if (t.navigating) "prowadzenie" else "mapa"
                sb.appendLine("  $at  ${t.from} -> ${t.to}  ($mode)")
            }
            if (transitions.size > MAX_TRANSITIONS_SHOWN) {
                sb.appendLine("  (pokazano ostatnie 15)")
            }
        }

        sb.appendLine()
        sb.appendLine("Raport nie zawiera pozycji, trasy ani celu podróży.")
        return sb.toString()
    }

    /** Share of [part] in [whole] as a whole percentage, or a dash when there is no total. */
    private fun percent(part: Long, whole: Long): String =
        if (whole <= 0L) "—" else "${100 * part / whole}%"

    // Truncates to whole seconds and drops the seconds once an hour is reached: 3723000 ms gives
    // 1h 2m.
    private fun formatDuration(millis: Long): String {
        val totalSeconds = millis / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m ${seconds}s"
            else -> "${seconds}s"
        }
    }

    private companion object {
        /**
         * The footnote text "(pokazano ostatnie 15)" repeats this number literally.
         */
        const val MAX_TRANSITIONS_SHOWN = 15
    }
}
