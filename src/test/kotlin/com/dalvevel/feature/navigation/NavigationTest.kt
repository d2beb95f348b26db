/*
 * Runs NavigationViewModel end to end under Robolectric, with each view model built through the
 * container's factory and guiding along a route that the container's routing engine finds between
 * TestGraph's A and B. Fixes go in through the shadow LocationManager, and the tests check the
 * view model's state and the list of texts the TextToSpeech shadow received. setUp's order
 * matters: it grants permission and enables GPS, touches the speaker so a TextToSpeech instance
 * exists before the shadow is fetched, reports a successful init, and only then installs the graph
 * the route needs.
 */
package com.dalvevel.feature.navigation

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.dalvevel.app.WhereApplication
import com.dalvevel.app.ui.ContainerViewModelFactory
import com.dalvevel.core.location.LocationAccuracyMode
import com.dalvevel.core.location.LocationState
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.data.routing.TestGraph
import com.dalvevel.data.routing.TestGraph.Companion.A
import com.dalvevel.data.routing.TestGraph.Companion.B
import com.dalvevel.data.routing.waitUntil
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Guidance through NavigationViewModel as the app's factory builds it: fixes from Robolectric's
 * LocationManager through AndroidLocationRepository, prompts through the container's ManeuverSpeaker
 * into the TextToSpeech shadow. Route: the square block from near its SW corner up Długa and right
 * into Krótka (1.7 km).
 */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * One application and its container back every view model a test builds, so they all share the
     * same speaker.
     */
    private val app = ApplicationProvider.getApplicationContext<WhereApplication>()
    private val container = app.container
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Idling this looper runs posted work; idleFor also moves the fake clock, which drives the
     * simulation test.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private lateinit var tts: ShadowTextToSpeech
    /**
     * A getter, so each read sees every text spoken up to that moment.
     */
    private val said get() = tts.spokenTextList
    /**
     * Computed on first use, after setUp has installed the graph; a non-Success outcome fails the
     * cast.
     */
    private val route by lazy {
        (runBlocking { container.routingEngine.route(RouteRequest(A, B)) } as RoutingOutcome.Success).route
    }
    /**
     * The start prompt with no salutation; the 1,7 km matches the route's length.
     */
    private val started = "Prowadzę. 1,7 kilometra, 3 minuty"

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Read only for its side effect of creating the speaker and its TextToSpeech.
        container.maneuverSpeaker
        // Must follow the line above, since it takes the most recently created engine.
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reports a successful init to the speaker's listener, as a real engine would once ready.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        TestGraph.square().install(container, "kwadrat")
    }

    /**
     * The default is a fresh store, so each call without one gets a new view model; passing a
     * store lets a test clear it.
     */
    private fun viewModel(store: ViewModelStore = ViewModelStore()) =
        ViewModelProvider(store, ContainerViewModelFactory(container))[NavigationViewModel::class.java]

    /**
     * Counts fixes so their elapsed-realtime stamps run one second apart, e.g. the third fix is at
     * 3 s.
     */
    private var fixes = 0L

    private fun fix(lat: Double, lon: Double) {
        // Runs pending work, such as the listener start registers, before the fix is delivered.
        looper.idle()
        // One fix a second, as NAVIGATION mode asks the LocationManager for.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; speed = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = ++fixes * 1_000_000_000L
        })
        // Lets the fix's handling reach the state and the speaker before the test asserts.
        looper.idle()
    }

    @Test
    fun guidanceUpdatesThePanelsFromFixesSaysEachPromptOnceAndStops() {
        val store = ViewModelStore()
        val vm = viewModel(store)
        vm.start(route, B)
        // 0.001° of latitude is about 111 m, so this fix is about 1001 m south of the turn at
        // 52.2300 and 100 m into the route.
        fix(52.2210, 21.0)
        val update = vm.state.value.update!!
        assertEquals("Skręć w prawo w: Krótka", update.nextManeuver!!.instruction)
        assertEquals(1001.0, update.distanceToManeuverMeters, 2.0)
        assertEquals(route.distanceMeters - 100.0, update.remainingMeters, 2.0)
        // Remaining time scales with remaining distance, e.g. half the distance left gives half
        // the route's duration.
        assertEquals(route.durationSeconds * update.remainingMeters / route.distanceMeters, update.remainingSeconds, 1.0)
        // About 278 m before the turn: inside 300 m, so the advance prompt is due here.
        fix(52.2275, 21.0)
        // Still inside 300 m, but the advance prompt must not repeat.
        fix(52.2280, 21.0)
        fix(52.2298, 21.0)
        // Past the turn and along Krótka to the destination, where arrival is announced once.
        fix(52.2300, 21.0089)
        fix(52.2300, 21.00895)
        assertEquals(listOf(started, "Za 300 metrów skręć w prawo w Krótka", "Skręć w prawo w Krótka", "Cel znajduje się w pobliżu"), said)
        assertTrue(vm.state.value.update!!.finished)
        assertEquals("Dotarłeś do celu", vm.state.value.message)
        vm.stop()
        fix(52.2210, 21.0)
        // After stop a new fix changes nothing, and the state is back to its default.
        assertEquals(NavigationUiState(), vm.state.value)
        // Leaving the screen clears its view model; the container's one speaker keeps talking.
        store.clear()
        // A view model from a new store starts guidance again through the same speaker.
        viewModel().start(route, B)
        assertEquals(started, said.last())
    }

    @Test
    fun leavingTheRouteSaysSoAndReroutesAndAFailedRerouteShowsItsMessage() {
        val vm = viewModel()
        vm.start(route, B)
        // 200 m east of Długa: the fourth such fix (at low speed) confirms it.
        repeat(3) { fix(52.226, 21.003) }
        // Three off-route fixes are not enough to announce leaving the route.
        assertFalse("Zjechałeś z trasy, przeliczam" in said)
        fix(52.226, 21.003)
        // Rerouting runs in the background, so the test polls until the new route is in place and
        // the flag clears.
        waitUntil { vm.state.value.route != route && !vm.state.value.rerouting }
        assertEquals(listOf("Zjechałeś z trasy, przeliczam", "Przeliczono trasę"), said.takeLast(2))
        assertEquals(1058.0, vm.state.value.route!!.distanceMeters, 10.0)
        assertNull(vm.state.value.message)
        // About 7.8 km north of the square, with no road nearby, so routing from here fails.
        vm.rerouteNow(GeoPoint(52.30, 21.0), B)
        waitUntil { vm.state.value.message?.startsWith("Nie udało") == true }
        assertEquals("Nie udało się przeliczyć trasy: Brak drogi w pobliżu punktu startu", vm.state.value.message)
        assertFalse(vm.state.value.rerouting)
    }

    @Test
    fun simulationDrivesTheSamePanelsAndVoiceAndRealGuidanceEndsIt() {
        val vm = viewModel()
        vm.toggleSimulation(route, B)
        // Three seconds of fake time cover about 125 m, roughly 42 m of route per second.
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(vm.state.value.simulating)
        assertEquals(125.0, vm.state.value.update!!.traveledMeters, 15.0)
        // A minute more reaches the destination, and the simulation stops on its own.
        looper.idleFor(Duration.ofSeconds(60))
        assertFalse(vm.state.value.simulating)
        assertTrue(vm.state.value.update!!.finished)
        // Each prompt sounds once in the simulation, just as with real fixes.
        assertEquals(1, said.count { it.startsWith("Za ") && it.endsWith("skręć w prawo w Krótka") })
        assertTrue("Skręć w prawo w Krótka" in said)
        assertEquals(listOf("Dotarłeś do celu", "Cel znajduje się w pobliżu"), said.takeLast(2))
        // Starts a new simulation, which real guidance from start must end; with no fix yet the
        // update stays null.
        vm.toggleSimulation(route, B)
        looper.idleFor(Duration.ofSeconds(1))
        vm.start(route, B)
        looper.idleFor(Duration.ofSeconds(3))
        assertFalse(vm.state.value.simulating)
        assertNull(vm.state.value.update)
    }

    @Test
    fun voiceSettingsReachTheSpeakerAndChangeWhatIsSaid() {
        val settings = container.appSettings
        runBlocking {
            settings.setVoiceAddress(VoiceAddress.NAME)
            settings.setVoiceName("Piotr")
            settings.setBanterIntervalMinutes(0)
        }
        // Settings reach the speaker asynchronously, hence the wait; NAME with "Piotr" gives the
        // salutation "Piotrze".
        waitUntil { container.maneuverSpeaker.persona.salutation == "Piotrze" }
        assertEquals(0, container.maneuverSpeaker.persona.banterIntervalMinutes)
        val vm = viewModel()
        vm.start(route, B)
        // The salutation and a comma come before the start prompt, whose first letter becomes
        // lowercase.
        assertEquals("Piotrze, prowadzę. 1,7 kilometra, 3 minuty", said.last())
        runBlocking { settings.setVoiceAddress(VoiceAddress.FORMAL) }
        waitUntil { container.maneuverSpeaker.persona.salutation == "Jaśnie Panie" }
        vm.start(route, B)
        assertEquals("Jaśnie Panie, prowadzę. 1,7 kilometra, 3 minuty", said.last())
        runBlocking { settings.setVoiceAddress(VoiceAddress.NONE) }
        // NONE drops the salutation, and the prompt is the plain start text again.
        waitUntil { container.maneuverSpeaker.persona.salutation == null }
        vm.start(route, B)
        assertEquals(started, said.last())
    }

    @Test
    fun deniedPermissionProvidersOffAndNoFixAreStatesNotCrashes() {
        val repository = container.locationRepository
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(LocationState.PermissionDenied, repository.lastKnownLocation())
        // The update flow emits the single PermissionDenied state and completes, so toList
        // returns.
        assertEquals(listOf(LocationState.PermissionDenied), runBlocking { repository.locationUpdates(LocationAccuracyMode.NAVIGATION).toList() })
        val vm = viewModel()
        vm.start(route, B)
        looper.idle()
        // Guidance stays active without location; it simply never gets an update.
        assertTrue(vm.state.value.active)
        assertNull(vm.state.value.update)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Coarse permission is now granted but both providers are off, which is its own state.
        assertEquals(LocationState.ProvidersDisabled, runBlocking { repository.locationUpdates(LocationAccuracyMode.BALANCED).first() })
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // GPS is on but has no fix yet, so there is no last location.
        assertEquals(LocationState.Unavailable, repository.lastKnownLocation())
    }
}
