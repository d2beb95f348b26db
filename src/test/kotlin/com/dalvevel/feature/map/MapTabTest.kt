/*
 * Drives the started MainActivity through a Compose test rule and checks what the Mapa tab draws
 * by reading the GeoJSON sources, layers, style JSON and camera of the last MapLibreMap created.
 * Every test resets the shared settings in setUp, then calls install, which writes the sample
 * package into the container's data directory, refreshes the package manager and reloads the
 * databases. Map content and UI text arrive asynchronously, so every check goes through waitFor,
 * which advances the Robolectric main looper in 50 ms steps until its condition holds. The dropPin
 * and routeToCentre helpers chain gestures and button clicks into the pin and route flows that
 * later tests build on.
 */
package com.dalvevel.feature.map

import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.dalvevel.app.MainActivity
import com.dalvevel.app.settings.ThemeMode
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.data.traffic.TrafficSettings
import com.dalvevel.stubs.SamplePackage
import com.dalvevel.stubs.datex.DatexServer
import com.dalvevel.testing.container
import com.dalvevel.testing.fixAt
import com.dalvevel.testing.network
import com.dalvevel.testing.texts
import java.io.File
import java.time.Duration
import kotlin.math.hypot
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Mapa tab's jobs in the started app on the sample package (town Wierzbin, lat 52.22-52.24,
 * lon 21.00-21.03): what is drawn is read from the MapLibre stand-in's sources and layers.
 */
@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    /**
     * Launches MainActivity afresh for each test, so each test starts on a new map.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Gives access to the main looper's clock; idleFor runs the tasks due within the given time.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Throws until a map has been created since setUp cleared the reference; inside a waitFor
     * condition that only counts as not yet true.
     */
    private val map get() = MapLibreMap.lastCreated!!
    /**
     * The map composable is found by its content description; all gestures are sent to this node.
     */
    private val mapNode get() = compose.onNodeWithContentDescription("Mapa")

    @Before fun setUp() {
        // Without this, `map` could still point at the previous test's map before the new one is
        // created.
        MapLibreMap.lastCreated = null
        // The settings outlive a test in this process: start from their defaults.
        runBlocking {
            // Sets every layer on, AUTO theme, HEADING orientation, diagnostics off and default
            // traffic settings, which are the starting state the tests' assertions expect.
            with(container.appSettings) {
                setLayerVisibility(LayerVisibility(poi = true, terrain = true, trails = true, contours = true))
                setThemeMode(ThemeMode.AUTO)
                setMapOrientation(MapOrientation.HEADING)
                setDiagnosticsOverlay(false)
                setTrafficSettings(TrafficSettings())
                setActiveMapRegion("")
            }
        }
    }

    /**
     * Returns an empty list while the style or the source is missing, so callers can poll before
     * the map is ready; a null filter returns every feature of the source.
     */
    private fun features(source: String): List<Feature> =
        map.style?.getSourceAs<GeoJsonSource>(source)?.querySourceFeatures(null).orEmpty()
    private fun pois() = features(MapOverlays.POI_SOURCE)
    private fun layer(id: String) = map.style!!.getLayer(id)!!
    /**
     * Yields "visible" or "none", the two values the tests compare against.
     */
    private fun visibility(id: String) = layer(id).getVisibility().value
    /**
     * Projects a point feature to pixel coordinates inside the map view, used to choose tap
     * targets and to measure the spacing between POIs.
     */
    private fun screen(f: Feature) = (f.geometry() as Point).let { map.projection.toScreenLocation(LatLng(it.latitude(), it.longitude())) }
    /**
     * Substring matching lets a label count when it is part of a longer text, such as the pin
     * label after its emoji.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolling fails for nodes outside a scrollable container; runCatching ignores that failure
     * and the click still happens.
     */
    private fun click(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring = substring).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Polls for up to 15 s; an exception thrown by the condition counts as false, and on timeout
     * every text on screen is printed before the failure is rethrown.
     */
    private fun waitFor(condition: () -> Boolean) = runCatching {
        compose.waitUntil(15_000) {
            looper.idleFor(Duration.ofMillis(50))
            runCatching(condition).getOrDefault(false)
        }
    }.onFailure { println("shown: " + compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts()) }.getOrThrow()


    /** The sample package (+ a terrain file), after the GPS fix if one is given: the map subscribes when shown. */
    private fun install(terrain: Boolean = false, fix: GeoPoint? = null): File {
        // The fix is set before the package is written, so it is already known when the map
        // subscribes.
        fix?.let(::fixAt)
        val dir = SamplePackage.writeTo(container.paths.data.apply { mkdirs() })
        // Only creates the optional terrain file, which job3 needs before it can check that the
        // terrain layer is visible.
        if (terrain) File(dir, "optional/terrain/terrain.pmtiles").apply { parentFile!!.mkdirs(); writeText("teren") }
        // The package manager must see the new directory before the databases are reopened from
        // it.
        runBlocking { container.packageManager.refresh(); container.reloadDatabases() }
        // The new map starts on the region's centre at zoom 13, where the POIs load.
        waitFor { pois().size > 5 }
        return dir
    }

    /**
     * Long-presses the map, at its centre unless a point is given, and returns the full pin label
     * so callers can check the street named in it.
     */
    private fun dropPin(at: Offset? = null): String {
        mapNode.performTouchInput { longClick(at ?: center) }
        waitFor { shown("📍") }
        // Reads the label's first text value from its semantics.
        return compose.onNodeWithText("📍", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
    }

    /** Route from the GPS fix to a pin at the map's centre (52.23, 21.015 on Główna). */
    private fun routeToCentre() {
        dropPin()
        click("Trasa tutaj")
        // Waits until the route line's source holds the computed route.
        waitFor { features("where-route-source").isNotEmpty() }
    }

    @Test
    fun job1_activeRegionsStyleFollowsTheThemeAndNoPackageIsSaid() {
        // Before install, the tab says that no map packages are installed.
        assertTrue(shown("Brak zainstalowanych pakietów map"))
        val dir = install()
        val day = map.style!!.getJson()
        // The day style must point at the installed package's map file through the pmtiles file
        // URL, built from its absolute path.
        assertTrue(day.contains("pmtiles://file://" + File(dir, SamplePackage.MAP_FILE).absolutePath))
        assertTrue(day.contains("asset://glyphs/{fontstack}/{range}.pbf") && day.contains("#f2efe9"))
        runBlocking { container.appSettings.setThemeMode(ThemeMode.NIGHT) }
        // Changing the theme setting alone must swap in the night style.
        waitFor { map.style!!.getJson().contains("#1e2128") }
        // The overlays are on the night style too, the vehicle marker above them.
        val ids = map.style!!.getLayers().map { it.id }
        // Layer list order is drawing order: the location layer must come after the base labels
        // and the vehicle layer after it.
        assertTrue(ids.indexOf("place-label") < ids.indexOf("where-location-layer"))
        assertTrue(ids.indexOf("where-location-layer") < ids.indexOf("where-vehicle-layer"))
    }

    @Test
    fun job2_panningAndZoomingLoadTheViewportAndATapOpensThePlaceCard() {
        install()
        assertEquals(13.0, map.cameraPosition.zoom, 1e-9)
        val all = pois().size
        // Dragging the map to the left shows what lies east; the POIs follow the viewport.
        val lon = map.cameraPosition.target!!.longitude
        // Swiping from right to left pans the camera east.
        mapNode.performTouchInput { swipe(center + Offset(100f, 0f), center - Offset(100f, 0f)) }
        // Some POIs but fewer than before: the load followed the new viewport instead of keeping
        // the old one.
        waitFor { map.cameraPosition.target!!.longitude > lon + 0.01 && pois().size in 1 until all }
        val box = map.projection.getVisibleRegion().latLngBounds
        assertTrue(pois().all { (it.geometry() as Point).longitude() in box.longitudeWest..box.longitudeEast })
        // Pinching in zooms out below 12: no POIs; pinching out brings them back.
        mapNode.performTouchInput { pinch(center - Offset(140f, 0f), center - Offset(10f, 0f), center + Offset(140f, 0f), center + Offset(10f, 0f)) }
        waitFor { map.cameraPosition.zoom < 12.0 && pois().isEmpty() }
        mapNode.performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(140f, 0f), center + Offset(10f, 0f), center + Offset(140f, 0f)) }
        waitFor { map.cameraPosition.zoom >= 12.0 && pois().isNotEmpty() }
        // Tap a named POI clear of the controls and of other POIs: its card opens.
        val top = compose.onNodeWithText("Tylko nawigacja").fetchSemanticsNode().boundsInRoot.bottom -
            mapNode.fetchSemanticsNode().boundsInRoot.top + 10f
        val bottom = mapNode.fetchSemanticsNode().size.height - 20f
        // Picks a named POI in that band, with x between 10 and 300 px, and no other POI within 20
        // px, so the tap can only hit this one.
        val poi = pois().first { f ->
            val p = screen(f)
            f.getStringProperty("name").isNotEmpty() && p.y in top..bottom && p.x in 10f..300f &&
                pois().none { it !== f && screen(it).let { q -> hypot(q.x - p.x, q.y - p.y) < 20f } }
        }
        val at = screen(poi)
        mapNode.performTouchInput { click(Offset(at.x, at.y)) }
        waitFor { shown(poi.getStringProperty("name")) && shown("Pokaż na mapie") }
    }

    @Test
    fun job3_categoryChipsFilterAndLayerTogglesAreSavedAndDrawn() {
        install(terrain = true)
        // Every layer is on at first (the settings' default).
        waitFor { features("where-trails-source").size == 3 && features("where-contours-source").size == 4 }
        assertEquals("visible", visibility(MapStyles.TERRAIN_LAYER_ID))
        click("Zdrowie")
        // The "Zdrowie" chip leaves only POIs whose cat property is 8.
        waitFor { pois().isNotEmpty() && pois().all { it.getNumberProperty("cat").toInt() == 8 } }
        // Reads the visibility currently persisted, to show that every toggle is saved as well as
        // drawn.
        val saved = { runBlocking { container.appSettings.layerVisibility.first() } }
        click("Szlaki")
        waitFor { features("where-trails-source").isEmpty() }
        assertEquals(LayerVisibility(poi = true, terrain = true, trails = false, contours = true), saved())
        click("POI")
        waitFor { pois().isEmpty() }
        // The "Tylko nawigacja" preset also hides the contours and the terrain layer and saves
        // NAVIGATION_ONLY.
        click("Tylko nawigacja")
        waitFor { features("where-contours-source").isEmpty() && visibility(MapStyles.TERRAIN_LAYER_ID) == "none" }
        assertEquals(LayerVisibility.NAVIGATION_ONLY, saved())
    }

    @Test
    fun job4_regionOutlinesChooserAndAFixInAnotherRegionSwitch() {
        // The fix at 50.0, 19.0 lies outside the sample's coverage.
        val sample = install(fix = GeoPoint(50.0, 19.0))
        // A second region "sample2" 0.1° north: a copy with its own region name and coverage.
        val north = File(sample.parentFile, "sample2").also { sample.copyRecursively(it) }
        // Gives the copy its own region id by replacing the quoted id in its manifest.
        File(north, "manifest.json").let { it.writeText(it.readText().replace("\"sample\"", "\"sample2\"")) }
        // Coverage is read from the POI database's meta table, so both latitude bounds move 0.1°
        // north: 52.22–52.24 becomes 52.32–52.34.
        BundledSQLiteDriver().open(File(north, SamplePackage.POI_FILE).path).use {
            it.execSQL("UPDATE meta SET value = value + 0.1 WHERE key IN ('coverage_min_lat', 'coverage_max_lat')")
        }
        runBlocking { container.packageManager.refresh(); container.reloadDatabases() }
        // Maps each outline's label to whether it is the active region.
        fun outlines() = features("where-regions-source").associate { it.getStringProperty("label") to it.getBooleanProperty("active") }
        waitFor { outlines() == mapOf("Sample" to true, "Sample2" to false) }
        click("Sample2")
        waitFor { outlines() == mapOf("Sample" to false, "Sample2" to true) }
        // Choosing an outline also persists the region id.
        assertEquals("sample2", runBlocking { container.appSettings.activeMapRegion.first() })
        // The camera flies to the chosen region's centre at zoom 8: latitude 52.23 + 0.1 = 52.33,
        // longitude midway between 21.00 and 21.03 = 21.015.
        waitFor { map.cameraPosition.zoom == 8.0 }
        assertEquals(52.33, map.cameraPosition.target!!.latitude, 1e-9)
        assertEquals(21.015, map.cameraPosition.target!!.longitude, 1e-9)
        // A GPS fix in the middle of "sample" (deeper by more than the margin) switches back.
        fixAt(GeoPoint(52.23, 21.015))
        waitFor { outlines() == mapOf("Sample" to true, "Sample2" to false) }
    }

    @Test
    fun job5_longPressDropsALabelledPinAndShowOnMapFocusesAndPins() {
        install()
        val label = dropPin()
        // The pin label names the street under the centre.
        assertTrue(label, label.contains("Główna"))
        // Clicking the label dismisses the pin.
        click("📍", substring = true)
        waitFor { !shown("📍") }
        click("🔍 Szukaj")
        compose.onNode(hasSetTextAction()).performTextReplacement("Brzozówka")
        // The text field also contains the query, so the result row is matched as clickable text
        // without a text action.
        val row = hasText("Brzozówka") and hasClickAction() and !hasSetTextAction()
        waitFor { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(row).performClick()
        // The camera centres exactly on the chosen result's latitude.
        waitFor { shown("📍 Brzozówka") && map.cameraPosition.target!!.latitude == 52.2385 }
        assertEquals(21.028, map.cameraPosition.target!!.longitude, 1e-9)
    }

    @Test
    fun job6_plannedRouteIsDrawnAndItsControlsWork() {
        install(fix = GeoPoint(52.2300, 21.0030))
        routeToCentre()
        // Colour of a route without stops.
        assertEquals("#2f6fd0", layer("where-route-layer").getProperty("line-color"))
        // A pin south of the centre becomes a stop on the way to the destination.
        val before = features("where-route-source").single().geometry()
        // The pin lands 60 px below the centre, south of the destination.
        dropPin(Offset(mapNode.fetchSemanticsNode().size.width / 2f, mapNode.fetchSemanticsNode().size.height / 2f + 60f))
        click("Dodaj przystanek")
        waitFor { shown("Trasa przez przystanek gotowa") && features("where-route-source").single().geometry() != before }
        // A route through a stop is drawn in another colour.
        assertEquals("#7b3fbf", layer("where-route-layer").getProperty("line-color"))
        click("Symulacja")
        // Simulation shows its own stop button alongside the end-navigation button.
        waitFor { shown("Zatrzymaj symulację") && shown("Zakończ nawigację") }
        click("Zatrzymaj symulację")
        click("Zakończ nawigację")
        waitFor { shown("Start") }
        click("Start")
        // Start begins navigation from the GPS fix, so no simulation button is offered.
        waitFor { shown("Zakończ nawigację") && !shown("Symulacja") }
        click("Zakończ nawigację")
        click("Wyczyść trasę")
        // Clearing empties the route source and removes the Start button.
        waitFor { features("where-route-source").isEmpty() && !shown("Start") }
    }

    @Test
    fun job7_locationDotAndVehicleMarkerWithTheMapTurnedByHeading() {
        install(fix = GeoPoint(52.2300, 21.0030))
        // The location dot sits exactly on the fix longitude.
        waitFor { (features("where-location-source").single().geometry() as Point).longitude() == 21.003 }
        assertEquals("none", visibility("where-vehicle-layer"))
        routeToCentre()
        click("Symulacja")
        // Driving east along Główna: the map turns so that east is up; the dot moves with the car.
        waitFor { visibility("where-vehicle-layer") == "visible" && map.cameraPosition.bearing in 80.0..100.0 }
        assertEquals("where-vehicle-car", layer("where-vehicle-layer").getProperty("icon-image"))
        waitFor { (features("where-location-source").single().geometry() as Point).longitude() > 21.004 }
        runBlocking { container.appSettings.setMapOrientation(MapOrientation.NORTH_UP) }
        // Switching to NORTH_UP resets the bearing to exactly 0.
        waitFor { map.cameraPosition.bearing == 0.0 }
        click("Zakończ nawigację")
        waitFor { visibility("where-vehicle-layer") == "none" }
    }

    @Test
    fun job8_poisAlongTheShownRouteUnderTheirLabel() {
        install(fix = GeoPoint(52.2300, 21.0030))
        routeToCentre()
        click("Jedzenie")
        click("Wzdłuż trasy")
        // After choosing "Jedzenie" and "Wzdłuż trasy", a label names the filter and only POIs
        // with cat 1 remain.
        waitFor { shown("Wzdłuż trasy: Jedzenie") && pois().isNotEmpty() && pois().all { it.getNumberProperty("cat").toInt() == 1 } }
        click("Wzdłuż trasy: Jedzenie", substring = true)
        // Clicking that label turns the filter off and empties the POI source.
        waitFor { !shown("Wzdłuż trasy: Jedzenie") && pois().isEmpty() }
    }

    @Test
    fun job9_trafficLinesBannerBadgeSheetAndDiagnostics() {
        // Two events: a closure on Główna at 52.2300, 21.0110, on the route's latitude between the
        // fix and the centre, and works on Leśna at 52.2380, away from the route.
        val feed = DatexServer(DatexServer.parseRecords("""
            R1 | RoadOrCarriagewayOrLaneManagement/roadClosed | 52.2300,21.0110 | highest | | | Główna | | | | Most zamknięty
            W1 | MaintenanceWorks | 52.2380,21.0110 | low | | | Leśna | | | | Frezowanie
        """.trimIndent()))
        feed.start()
        try {
            // A validated internet connection lets the traffic feed be fetched.
            network(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            runBlocking {
                // The feed settings are written before install, so traffic is enabled from the
                // map's first load.
                container.appSettings.setTrafficSettings(
                    TrafficSettings(enabled = true, showOnMap = true, allowMetered = true,
                        datexEndpoint = "http://127.0.0.1:${feed.port}/snapshotPull"),
                )
                container.appSettings.setDiagnosticsOverlay(true)
            }
            install(fix = GeoPoint(52.2300, 21.0030))
            // The diagnostics overlay (debug build), closed by a tap.
            waitFor { shown("FPS") }
            click("(dotknij, aby zamknąć)")
            waitFor { !shown("FPS") }
            routeToCentre()
            // The closure on Główna is on the planned route, the works on Leśna are not.
            waitFor { shown("DTX 1") }
            click("DTX 1")
            waitFor { shown("Utrudnienia na trasie") && shown("Most zamknięty") }
            // A second click on the badge closes the sheet before navigation starts.
            click("DTX 1")
            click("Start")
            // While navigating every event is drawn, and the closure ahead gets the banner.
            waitFor { features("where-traffic-source").map { it.getBooleanProperty("blocking") }.sorted() == listOf(false, true) }
            waitFor { shown("⛔ Droga zamknięta") }
        } finally {
            // The server is stopped even when an assertion fails.
            feed.stop()
        }
    }
}
