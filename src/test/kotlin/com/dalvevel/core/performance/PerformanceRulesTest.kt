/*
 * Checks how PerformancePolicy maps thermal state and navigation to a mode and budgets. It then
 * checks the text of PerformanceRecorder's report, using a clock that sampleAt sets before each
 * sample.
 */
package com.dalvevel.core.performance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The thermal rules behind the map's rendering budgets and the performance report of the Ustawienia tab. */
class PerformanceRulesTest {

    @Test
    fun modeForThermalStateAndNavigation() {
        // For MODERATE and hotter states, navigation makes no difference to the mode.
        for (navigating in listOf(false, true)) {
            assertEquals(PerformanceMode.CRITICAL_SAVE, PerformancePolicy.modeFor(ThermalState.CRITICAL, navigating))
            assertEquals(PerformanceMode.THERMAL_SAVE, PerformancePolicy.modeFor(ThermalState.SEVERE, navigating))
            assertEquals(PerformanceMode.THERMAL_SAVE, PerformancePolicy.modeFor(ThermalState.MODERATE, navigating))
        }
        for (cool in listOf(ThermalState.NONE, ThermalState.LIGHT, ThermalState.UNKNOWN)) {
            assertEquals(PerformanceMode.FULL, PerformancePolicy.modeFor(cool, navigating = false))
            // In cool or unknown states, navigating moves the mode from FULL to BALANCED.
            assertEquals(PerformanceMode.BALANCED, PerformancePolicy.modeFor(cool, navigating = true))
        }
    }

    @Test
    fun forModeOnlyTightensTheBudgets() {
        val budgets = PerformanceMode.entries.map { PerformancePolicy.forMode(it) }
        // Down the entries' order, the frame limit falls, tilt is dropped, and both the bearing
        // deadband and the location animation interval grow.
        assertEquals(listOf(60, 30, 20, 15), budgets.map { it.maximumFps })
        assertEquals(listOf(true, true, false, false), budgets.map { it.allowTilt })
        assertEquals(listOf(3.0, 5.0, 10.0, 20.0), budgets.map { it.bearingDeadbandDegrees })
        assertEquals(listOf(250L, 400L, 700L, 1000L), budgets.map { it.locationAnimationIntervalMs })
    }

    private var now = 0L
    private val recorder = PerformanceRecorder("Pixel 8", "15", 35, "0.1.0", clock = { now })

    private fun sampleAt(millis: Long, thermal: ThermalState, headroom: Float?, navigating: Boolean) {
        now = millis
        recorder.sample(thermal, headroom, navigating)
    }

    @Test
    fun reportChargesEachIntervalToTheStateAndModeBeforeIt() {
        sampleAt(10_000, ThermalState.NONE, 0.5f, navigating = false)
        // One sample spans no interval, so there is nothing to report yet.
        assertFalse(recorder.hasData())
        sampleAt(70_000, ThermalState.MODERATE, 0.9f, navigating = false)
        // From 10,000 to 70,000 ms is 60 s of NONE, hence FULL. From 70,000 to 135,000 ms is 65 s
        // of MODERATE, hence THERMAL_SAVE. That is 125 s in all, split 48% and 52%.
        sampleAt(135_000, ThermalState.MODERATE, null, navigating = true)
        assertTrue(recorder.hasData())
        assertEquals(ThermalState.MODERATE, recorder.worstState())
        val expected = """
            WHERE — raport termiczny
            urządzenie: Pixel 8
            Android 15 (API 35)
            wersja: 0.1.0
            czas obserwacji: 2m 5s
            w tym prowadzenie: 1m 5s

            stan termiczny:
              NONE      1m 0s  (48%)
              MODERATE  1m 5s  (52%)

            tryb renderowania:
              FULL           1m 0s  (limit 60 FPS)
              THERMAL_SAVE   1m 5s  (limit 20 FPS)

            zapas termiczny (1.0 = próg dławienia):
              maks. ${"%.2f".format(0.9f)}   śr. ${"%.2f".format(0.7)}   próbek 2

            zmiany stanu (1):
              1m 0s  NONE -> MODERATE  (mapa)

            Raport nie zawiera pozycji, trasy ani celu podróży.

        """.trimIndent()
        // Headroom counts only non-null samples: 0.5 and 0.9 give a maximum of 0.9 and a mean of
        // 0.7 over 2 samples. The transition is stamped 1m 0s after the first sample.
        assertEquals(expected, recorder.report(thermalApiAvailable = true))
    }

    @Test
    fun reportWithoutThermalApiManyTransitionsAndAfterReset() {
        val states = listOf(ThermalState.LIGHT, ThermalState.SEVERE)
        // Eighteen samples one second apart alternate LIGHT and SEVERE, giving 17 transitions and
        // no headroom at all.
        for (i in 0..17) sampleAt(i * 1_000L, states[i % 2], null, navigating = true)
        val report = recorder.report(thermalApiAvailable = false)
        assertTrue(report.contains("UWAGA: to urządzenie nie udostępnia Thermal API"))
        assertTrue(report.contains("zmiany stanu (17):"))
        // Only the last 15 transitions, from 3 s to 17 s, are listed, so the one at 2 s is left
        // out.
        assertTrue(report.contains("  17s  LIGHT -> SEVERE  (prowadzenie)\n  (pokazano ostatnie 15)"))
        assertFalse(report.contains("  2s  SEVERE -> LIGHT"))
        // With every headroom null, the headroom section is omitted.
        assertFalse(report.contains("zapas termiczny"))

        recorder.reset()
        assertFalse(recorder.hasData())
        val empty = recorder.report(thermalApiAvailable = true)
        // After reset, both duration sections read brak pomiarów and the transitions section is
        // gone.
        assertTrue(empty.contains("stan termiczny:\n  brak pomiarów\n\ntryb renderowania:\n  brak pomiarów\n"))
        assertFalse(empty.contains("zmiany stanu"))
    }
}
