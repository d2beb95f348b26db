package com.dalvevel.data.traffic

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.dalvevel.app.MainActivity
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.stubs.datex.DatexServer
import com.dalvevel.testing.container
import com.dalvevel.testing.installSamplePackage
import com.dalvevel.testing.network
import com.dalvevel.testing.whereApp
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The traffic jobs seen on the Mapa tab of the started app: the route is planned from a GPS fix on
 * Główna (lon 21.003) to a pin at the map's centre (52.23, 21.015), the endpoint setting points at
 * the DATEX II stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TrafficMapTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val looper = shadowOf(Looper.getMainLooper())
    private val feed = DatexServer(emptyList()).start()

    @After fun stop() = feed.stop()


    private fun settings(s: TrafficSettings) = runBlocking { container.appSettings.setTrafficSettings(s) }
    private val base get() = TrafficSettings(enabled = true, datexEndpoint = "http://127.0.0.1:${feed.port}/snapshotPull")

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        looper.idleFor(Duration.ofMillis(50))
        runCatching(condition).getOrDefault(false)
    }
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** A GPS fix on Główna, 1.1 s after the last (navigation asks for one a second at most), [ageMillis] old. */
    private fun fix(lon: Double, ageMillis: Long = 0) {
        looper.idleFor(Duration.ofMillis(1100))
        val locations = shadowOf(whereApp.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.2300; longitude = lon; accuracy = 5f; speed = 8f
            time = System.currentTimeMillis() - ageMillis; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        locations.simulateLocation(fix)
    }

    /** The route line on the map drives along Główna past [lon]. */
    private fun routePasses(lon: Double) = MapLibreMap.lastCreated!!.style!!.getSourceAs<GeoJsonSource>("where-route-source")!!
        .querySourceFeatures(null).flatMap { (it.geometry() as LineString).coordinates().zipWithNext() }
        .any { (a, b) -> abs(a.latitude() - 52.23) < 1e-5 && abs(b.latitude() - 52.23) < 1e-5 && lon in minOf(a.longitude(), b.longitude())..maxOf(a.longitude(), b.longitude()) }

    private fun planRoute(records: String) {
        feed.records = DatexServer.parseRecords(records.trimIndent())
        network(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_METERED)
        shadowOf(whereApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fix(21.0030)
        MapLibreMap.lastCreated = null
        installSamplePackage()
        waitFor { MapLibreMap.lastCreated?.style != null }
        compose.onNodeWithContentDescription("Mapa").performTouchInput { longClick(center) }
        waitFor { shown("Trasa tutaj") }
        click("Trasa tutaj")
        waitFor { routePasses(21.011) }
    }

    @Test
    fun job1_eventsOnThePlannedRouteInTheBadgeAndSheetWithStatusNotes() {
        settings(base)
        planRoute("""
            A1 | Accident | 52.2300,21.0060 | high | 600 | DW719 | Główna | | | | Zderzenie dwóch aut
            R1 | RoadOrCarriagewayOrLaneManagement/roadClosed | 52.2300,21.0110 | highest | | | Główna | | | | Most zamknięty
        """)
        waitFor { shown("DTX 2") }
        click("DTX 2")
        for (text in listOf(
            "2 zgłoszeń, w tym 1 zamknięcie drogi  ·  łącznie 10 minut opóźnienia",
            "Wypadek", "DW719", "100 m od startu  ·  ok. 10 minut opóźnienia", "Zderzenie dwóch aut",
            "Droga zamknięta", "500 m od startu  ·  przejazd niemożliwy", "Most zamknięty",
        )) waitFor { shown(text) }
        // A new record on the server: "Odśwież ruch" fetches it at once, past the throttle.
        feed.records = feed.records + DatexServer.parseRecords("A2 | Accident | 52.2300,21.0080 | high | 300 | | Główna | | | | Drugie zderzenie")
        click("Odśwież ruch")
        waitFor { shown("DTX 3") }
        // The notes: metered not allowed, no network, the server's failure.
        network(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
        settings(base.copy(allowMetered = false))
        waitFor { shown("DTX ?") && shown("Nie udało się sprawdzić: pobieranie po połączeniu płatnym wyłączone") }
        network()
        settings(base)
        waitFor { shown("Nie udało się sprawdzić: brak sieci") }
        network(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_METERED)
        settings(base.copy(datexEndpoint = "http://127.0.0.1:${feed.port}/missing"))
        waitFor { shown("Nie udało się sprawdzić: punkt dostępowy odpowiedział 404") }
        settings(base.copy(datexEndpoint = ""))
        waitFor { shown("Nie udało się sprawdzić: nie podano adresu punktu dostępowego") }
    }

    @Test
    fun job2_bannerWhileNavigatingKeepDismissAndDetour() {
        settings(base)
        planRoute(WORKS_AND_ACCIDENT)
        click("Start")
        fix(21.0040)
        // The works first: a delay not worth a detour, so only "Jedź dalej".
        waitFor { shown("⚠ Roboty drogowe") && shown("Opóźnienie około 2 minuty") && shown("Jedź dalej") }
        check(!shown("Jedź objazdem"))
        click("Jedź dalej")
        // Dismissed, it does not come back on the next fix; the accident behind it shows.
        waitFor { !shown("Roboty drogowe") && shown("⚠ Wypadek") }
        fix(21.0050)
        looper.idleFor(Duration.ofMillis(500))
        check(!shown("Roboty drogowe"))
        // Past the works: the accident leads and a detour around it saves time.
        fix(21.0078)
        waitFor { shown("⚠ Wypadek") && shown("oszczędność około") && shown("Jedź objazdem") }
        click("Jedź objazdem")
        waitFor { !routePasses(21.011) }
    }

    @Test
    fun job2_detourForTheFirstEventAtStartOfferedThenTakenByItself() {
        settings(base)
        planRoute(ACCIDENT)
        waitFor { shown("DTX 1") }
        // The last fix is a minute old at Start: the accident leads, shown before any position is
        // known, and the first fix brings the detour offer.
        fix(21.0030, ageMillis = 60_000)
        click("Start")
        waitFor { shown("⚠ Wypadek") }
        fix(21.0040)
        waitFor { shown("Jedź objazdem") }
        click("Stop")
        // With automatic detours the same start takes the detour without a tap.
        settings(base.copy(automaticDetours = true))
        waitFor { !shown("Wypadek") }
        fix(21.0030, ageMillis = 60_000)
        click("Start")
        waitFor { shown("⚠ Wypadek") }
        fix(21.0050)
        waitFor { !routePasses(21.011) }
    }

    private companion object {
        const val ACCIDENT = "A1 | Accident | 52.2300,21.0110 | high | 600 | | Główna | | | | Zderzenie"
        const val WORKS_AND_ACCIDENT = """
            W1 | MaintenanceWorks | 52.2300,21.0065 | low | 120 | | Główna | | | | Frezowanie
            $ACCIDENT
        """
    }
}
