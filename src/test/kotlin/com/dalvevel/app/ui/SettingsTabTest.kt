/*
 * Changes each setting on the Ustawienia tab through the UI of the started app, then recreates the
 * activity to show the choice persisted. It then checks the setting where it takes effect: the
 * map's style, camera and sources, recorded history, the spoken voice, the route's traffic check
 * and the diagnostic overlay. row, switch and field find a control by its visible text and scroll
 * it into view, and waitFor polls with the main looper advanced 50 ms per try. Several steps read
 * the container's settings flows between actions, because one stored change must land before the
 * next is checked.
 */
package com.dalvevel.app.ui

import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import com.dalvevel.app.MainActivity
import com.dalvevel.app.settings.AppSettingsBanterMinutesFlow
import com.dalvevel.app.settings.ThemeMode
import com.dalvevel.app.settings.dataStore
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.data.traffic.TrafficSettings
import com.dalvevel.feature.map.MapOrientation
import com.dalvevel.feature.map.MapOverlays
import com.dalvevel.stubs.datex.DatexServer
import com.dalvevel.testing.container
import com.dalvevel.testing.fixAt
import com.dalvevel.testing.installSamplePackage
import com.dalvevel.testing.network
import com.dalvevel.testing.whereApp
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The Ustawienia tab in the started app: each setting is changed as a user would, is still there
 * after the activity is made again, and takes effect where the app uses it. The settings store is
 * one per process, so every test sets what it checks and the store is cleared after it.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val looper = shadowOf(Looper.getMainLooper())
    private val map get() = MapLibreMap.lastCreated!!

    private fun tab(label: String) = compose.onNodeWithText(label, useUnmergedTree = true).performClick()
    /**
     * Matches the exact text of a merged node, so a label must be unique on the tab. The node is
     * scrolled into view before it is used.
     */
    private fun row(label: String) = compose.onNode(hasText(label)).performScrollTo()
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        looper.idleFor(Duration.ofMillis(50))
        runCatching(condition).getOrDefault(false)
    }
    /**
     * Reads the row's ToggleableState. Reading a row that has no such state throws, which inside
     * waitFor only counts as false.
     */
    private fun isOn(label: String) = row(label).fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On
    /**
     * Clicks only when the state differs, so passing the current value leaves the setting as it
     * is. It then waits until the row shows the wanted state.
     */
    private fun switch(label: String, on: Boolean) {
        if (isOn(label) != on) row(label).performClick()
        waitFor { isOn(label) == on }
    }
    /**
     * The field is the one node that both contains the label and accepts text; its whole content
     * is replaced.
     */
    private fun field(label: String, text: String) =
        compose.onNode(hasText(label, substring = true) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
    /**
     * Features of a GeoJSON source in the map's current style, or an empty list while the style or
     * that source is missing.
     */
    private fun features(source: String) =
        map.style?.getSourceAs<GeoJsonSource>(source)?.querySourceFeatures(null).orEmpty()

    /** The settings store is one per process: it goes back to its defaults for the tests that follow. */
    @After
    fun clearSettings() {
        runBlocking { whereApp.dataStore.edit { it.clear() } }
    }

    /** The activity is made again: the screen reads the stored settings anew. */
    private fun restart() {
        // The process, the container and the settings store survive. Only the screen is built
        // again, so the tab must be chosen anew.
        compose.activityRule.scenario.recreate()
        tab("Ustawienia")
    }


    /** Sample package, a fix on Główna's west end and a route east to a pin at the map's centre. */
    private fun plannedRoute() {
        // The fix is at longitude 21.0030; the orientation test later waits for the camera to pass
        // 21.004 east of it.
        fixAt(GeoPoint(52.2300, 21.0030))
        installSamplePackage()
        tab("Mapa")
        waitFor { map.cameraPosition.zoom == 13.0 }
        // A long press on the centre of the map view offers Trasa tutaj. It is made only once the
        // camera is at zoom 13.0.
        compose.onNodeWithContentDescription("Mapa").performTouchInput { longClick(center) }
        waitFor { shown("Trasa tutaj") }
        compose.onNodeWithText("Trasa tutaj").performClick()
        // The route counts as planned once its line source holds features.
        waitFor { features("where-route-source").isNotEmpty() }
    }

    @Test
    fun themeTurnsAppAndMapToNightAtOnceAndAutoFollowsTheSystem() {
        installSamplePackage()
        tab("Ustawienia")
        // Choosing Noc must flip the container's map night flag without a restart.
        row("Noc").performClick()
        waitFor { container.mapNightMode.value }
        tab("Mapa")
        // The map's style JSON then carries the night style's name.
        waitFor { map.style!!.getJson().contains("\"Where noc\"") }
        restart()
        row("Noc").assertIsSelected()
        row("Dzień").performClick()
        waitFor { !container.mapNightMode.value }
        row("Automatyczny (jak system)").performClick()
        waitFor { runBlocking { container.appSettings.themeMode.first() } == ThemeMode.AUTO }
        // AUTO follows the system, which is not in night mode yet, so the map stays in day mode.
        assertTrue(!container.mapNightMode.value)
        // Switching the configuration to night makes the system dark; AUTO picks this up on the
        // restart.
        RuntimeEnvironment.setQualifiers("+night")
        restart()
        waitFor { container.mapNightMode.value }
        row("Automatyczny (jak system)").assertIsSelected()
    }

    @Test
    fun historySwitchDecidesWhetherSearchesAreRecorded() {
        fun search(query: String) {
            tab("Szukaj")
            compose.onNode(hasSetTextAction()).performTextReplacement(query)
            // The no-results message appears only after the search has run. The history hook is
            // called right after it, in the same coroutine.
            waitFor { shown("Brak wyników dla „$query”") }
        }
        val history = "Zapisuj historię wyszukiwań i miejsc"
        tab("Ustawienia")
        switch(history, false)
        waitFor { !container.historyEnabled }
        // This search is made while history is off, so it must leave no row.
        search("apteka")
        restart()
        assertTrue(!isOn(history))
        switch(history, true)
        waitFor { container.historyEnabled }
        search("kawa")
        waitFor { container.userDatabase.listHistory().isNotEmpty() }
        // Only the search made with history on was written.
        assertEquals(listOf("kawa"), container.userDatabase.listHistory().map { it.text })
    }

    @Test
    fun orientationTurnsTheMapWithTheHeadingOnlyWhenHeadingIsChosen() {
        plannedRoute()
        tab("Ustawienia")
        // The mode is set before the simulation starts, and the store is read until it holds
        // NORTH_UP.
        row("Północ u góry").performClick()
        waitFor { runBlocking { container.appSettings.mapOrientation.first() } == MapOrientation.NORTH_UP }
        tab("Mapa")
        compose.onNodeWithText("Symulacja").performClick()
        // Driving east along Główna: north stays up while the camera follows the car.
        waitFor { map.cameraPosition.target!!.longitude > 21.004 }
        assertEquals(0.0, map.cameraPosition.bearing, 0.0)
        tab("Ustawienia")
        row("Zgodnie z kierunkiem jazdy").performClick()
        waitFor { runBlocking { container.appSettings.mapOrientation.first() } == MapOrientation.HEADING }
        restart()
        row("Zgodnie z kierunkiem jazdy").assertIsSelected()
        tab("Mapa")
        // A bearing between 80 and 100 degrees points the top of the map roughly east, the
        // direction of travel along Główna.
        waitFor { map.cameraPosition.bearing in 80.0..100.0 }
    }

    @Test
    fun voiceAddressNameAndBanterIntervalChangeWhatTheVoiceSays() {
        // Never set, the interval is 7 minutes through either flow of it.
        assertEquals(7, runBlocking { AppSettingsBanterMinutesFlow(flowOf(emptyPreferences())).first() })
        val speaker = container.maneuverSpeaker
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Initialisation is reported to the listener by hand with SUCCESS before the speaker is
        // asked to talk.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        tab("Ustawienia")
        row("Po imieniu").performClick()
        field("Imię", "Andrzej")
        field("Pogawędki co ile minut", "15")
        // Both typed values reach the speaker's persona: the name in the form Andrzeju and the
        // interval as 15 minutes.
        waitFor { speaker.persona.salutation == "Andrzeju" && speaker.persona.banterIntervalMinutes == 15 }
        speaker.sayArrived()
        assertEquals("Andrzeju, cel znajduje się w pobliżu", tts.lastSpokenText)
        // Small talk comes no sooner than 15 minutes after the clock is armed.
        val spoken = tts.spokenTextList.size
        // The first call at 1,000,000 ms arms the clock. At 14 minutes later, 1,840,000 ms,
        // nothing is said.
        speaker.sayBanter(1_000_000L, RoutingProfile.CAR, mountainous = false)
        speaker.sayBanter(1_000_000L + 14 * 60_000L, RoutingProfile.CAR, mountainous = false)
        assertEquals(spoken, tts.spokenTextList.size)
        speaker.sayBanter(1_000_000L + 15 * 60_000L, RoutingProfile.CAR, mountainous = false)
        // At 1,900,000 ms, 15 minutes after arming, exactly one text is spoken.
        assertEquals(spoken + 1, tts.spokenTextList.size)
        restart()
        row("Po imieniu").assertIsSelected()
        // The name is still in the text field after recreation.
        compose.onNode(hasText("Andrzej") and hasSetTextAction()).assertExists()
        // Switching to the fixed salutation replaces the name in what the speaker says.
        row("„Jaśnie Panie”").performClick()
        waitFor { speaker.persona.salutation == "Jaśnie Panie" }
        speaker.sayArrived()
        assertEquals("Jaśnie Panie, cel znajduje się w pobliżu", tts.lastSpokenText)
    }

    @Test
    fun layerSwitchesDecideWhatTheMapDrawsAndMissingLayersAreUnavailable() {
        installSamplePackage()
        tab("Ustawienia")
        switch("Punkty POI", true)
        switch("Szlaki", false)
        // The sample package has trails and contours but no terrain.
        row("Cieniowanie terenu (brak w pakiecie)").assertIsNotEnabled()
        tab("Mapa")
        // The map reads the switches: the POI source is filled while the trails source stays
        // empty.
        waitFor { features(MapOverlays.POI_SOURCE).isNotEmpty() && features("where-trails-source").isEmpty() }
        tab("Ustawienia")
        switch("Punkty POI", false)
        switch("Szlaki", true)
        restart()
        // Both switch states survive recreation.
        assertTrue(!isOn("Punkty POI") && isOn("Szlaki"))
        tab("Mapa")
        // With trails on, the sample package yields three trail features, and the POI source
        // empties.
        waitFor { features(MapOverlays.POI_SOURCE).isEmpty() && features("where-trails-source").size == 3 }
    }

    @Test
    fun trafficSettingsAreStoredTogetherAndDriveTheRouteCheck() {
        // The local DATEX II server serves one parsed record: a road closure at 52.2300, 21.0110
        // on Główna.
        val feed = DatexServer(DatexServer.parseRecords(
            "R1 | RoadOrCarriagewayOrLaneManagement/roadClosed | 52.2300,21.0110 | highest | | | Główna | | | | Most zamknięty",
        ))
        feed.start()
        try {
            // The shadow network reports validated internet access before traffic is switched on.
            network(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val endpoint = "http://127.0.0.1:${feed.port}/snapshotPull"
            tab("Ustawienia")
            switch("Informacje o ruchu (DATEX II)", true)
            switch("Pokazuj utrudnienia na mapie", true)
            switch("Proponuj objazdy", false)
            switch("Objazdy automatycznie", true)
            // The five switches are set to a mix of on and off, so a value stored under the wrong
            // switch would show in the comparison below.
            switch("Pobieraj przez sieć komórkową", true)
            // Each change is written from the settings as last read, so the next one waits for it.
            fun stored() = runBlocking { container.appSettings.trafficSettings.first() }
            field("Adres DATEX II", endpoint)
            waitFor { stored().datexEndpoint == endpoint }
            field("Certyfikat klienta", "/sdcard/klient.p12")
            waitFor { stored().clientCertPath == "/sdcard/klient.p12" }
            field("Hasło certyfikatu", "tajne hasło")
            // wanted lists the five switch values in the order set above, then the endpoint, the
            // certificate path and the password.
            val wanted = TrafficSettings(true, true, false, true, true, endpoint, "/sdcard/klient.p12", "tajne hasło")
            waitFor { stored() == wanted }
            restart()
            // After recreation the endpoint field still shows the stored address.
            compose.onNode(hasText(endpoint) and hasSetTextAction()).assertExists()
            // With traffic on, the planned route is checked against the feed: the closure is on it.
            plannedRoute()
            // The test waits for the route check's result to appear as the text DTX 1.
            waitFor { shown("DTX 1") }
            tab("Ustawienia")
            switch("Informacje o ruchu (DATEX II)", false)
            tab("Mapa")
            // With traffic off, the route stays drawn and no DTX text remains.
            waitFor { features("where-route-source").isNotEmpty() && !shown("DTX") }
        } finally {
            // The server is stopped even when an assertion fails.
            feed.stop()
        }
    }

    @Test
    fun performanceReportIsShownSharedAndReset() {
        // The root screen samples the thermal state from PowerManager: a change makes a report.
        val power = shadowOf(whereApp.getSystemService(PowerManager::class.java))
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // waitFor gives the root screen time to sample the new state into the shared recorder.
        waitFor { container.performanceRecorder.hasData() }
        tab("Ustawienia")
        // The tab shows the transition to SEVERE, marked (mapa) because it was recorded while not
        // navigating.
        waitFor { shown("-> SEVERE  (mapa)") }
        row("Udostępnij raport").performClick()
        // Sharing starts a chooser whose inner intent is a SEND carrying the report as text.
        val chooser = shadowOf(whereApp).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("-> SEVERE  (mapa)"))
        // No app can take it: the app says so.
        shadowOf(whereApp).checkActivities(true)
        row("Udostępnij raport").performClick()
        waitFor { shown("Brak aplikacji do wysłania raportu") }
        // Clearing resets the recorder, so the tab shows both the confirmation and the empty
        // state.
        row("Wyczyść pomiary").performClick()
        waitFor { shown("Pomiary wyczyszczone") && shown("Brak pomiarów.") }
    }

    @Test
    fun diagnosticsSwitchShowsAndHidesTheOverlayOnTheMap() {
        installSamplePackage()
        tab("Ustawienia")
        switch("Nakładka diagnostyczna na mapie", true)
        tab("Mapa")
        // FPS and TERM are texts of the overlay drawn over the map.
        waitFor { shown("FPS") && shown("TERM") }
        restart()
        // After recreation the switch first reads as on, the stored value, and is then turned off.
        switch("Nakładka diagnostyczna na mapie", false)
        tab("Mapa")
        // With the overlay off, the map shows Tylko nawigacja and no FPS figure.
        waitFor { shown("Tylko nawigacja") && !shown("FPS") }
    }
}
