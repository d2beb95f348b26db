package com.dalvevel.feature.map

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.dalvevel.app.ui.ContainerViewModelFactory
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.testing.container
import com.dalvevel.testing.installSamplePackage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the map tab rests on: regionFor's switching rule and the viewport zoom thresholds. */
@RunWith(RobolectricTestRunner::class)
class MapRulesTest {

    @Test
    fun regionForSwitchesOnlyWhenTheFixIsDeeperByTheMargin() {
        // "north" overlaps "south" in lat 52.9..53.0.
        val coverage = mapOf(
            "south" to BoundingBox(52.0, 20.0, 53.0, 21.0),
            "north" to BoundingBox(52.9, 20.0, 54.0, 21.0),
        )
        // Outside every region, or deepest in the active one: stay.
        assertNull(regionFor(GeoPoint(51.0, 20.5), coverage, "south"))
        assertNull(regionFor(GeoPoint(52.6, 20.5), coverage, "south"))
        // Deeper in "north" (0.07) than in "south" (0.03), but by less than the margin: stay.
        assertNull(regionFor(GeoPoint(52.97, 20.5), coverage, "south"))
        // 0.09 against 0.01: switch.
        assertEquals("north", regionFor(GeoPoint(52.99, 20.5), coverage, "south"))
        // No active region, or one without coverage: the deepest containing region at once.
        assertEquals("north", regionFor(GeoPoint(52.97, 20.5), coverage, null))
        assertEquals("south", regionFor(GeoPoint(52.2, 20.5), coverage, "gone"))
    }

    @Test
    fun viewportLoadsEachLayerFromItsZoomOnly() {
        val vm = ViewModelProvider(ViewModelStore(), ContainerViewModelFactory(container))[MapViewModel::class.java]
        installSamplePackage()
        runBlocking { container.appSettings.setLayerVisibility(LayerVisibility(poi = true, trails = true, contours = true)) }
        val looper = shadowOf(Looper.getMainLooper())
        val sample = BoundingBox(52.22, 21.0, 52.24, 21.03)
        // Each load differs from the one before, so waiting for its counts waits for the load.
        fun expect(zoom: Double, pois: Boolean, trails: Int, contours: Int) {
            vm.onViewportChanged(sample, zoom)
            val end = System.currentTimeMillis() + 10_000
            fun counts() = vm.state.value.let { Triple(it.viewportPois.isNotEmpty(), it.trails.size, it.contours.size) }
            while (counts() != Triple(pois, trails, contours) && System.currentTimeMillis() < end) {
                looper.idleFor(Duration.ofMillis(50))
                Thread.sleep(5)
            }
            assertEquals("zoom $zoom", Triple(pois, trails, contours), counts())
        }
        // Trails and contours from zoom 11 (majors only below 13), POIs from zoom 12.
        expect(11.0, pois = false, trails = 3, contours = 1)
        expect(10.99, pois = false, trails = 0, contours = 0)
        expect(12.0, pois = true, trails = 3, contours = 1)
        expect(11.99, pois = false, trails = 3, contours = 1)
        expect(13.0, pois = true, trails = 3, contours = 4)
        expect(12.99, pois = true, trails = 3, contours = 1)
    }
}
