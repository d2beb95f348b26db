/*
 * Runs the traffic chain end to end. A local DATEX II server serves three records; the container's
 * traffic coordinator fetches them and matches them to the sample package's graph, and the results
 * feed back into routing. Each test starts the feed, installs the sample package and marks the
 * network online, validated and unmetered; the feed is stopped afterwards. The tests cover the
 * edge costs that matching produces, what is drawn on the map, the fetch throttles and the forced
 * refresh, the traffic.sqlite cache across a restart and its expiry, and HTTPS with a client
 * certificate.
 */
package com.dalvevel.data.traffic

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import com.dalvevel.app.AppContainer
import com.dalvevel.core.connectivity.ConnectivityState
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.data.routing.graph.TrafficEdgeCost
import com.dalvevel.data.traffic.datex.DatexIIProvider
import com.dalvevel.stubs.datex.DatexServer
import com.dalvevel.testing.container
import com.dalvevel.testing.installSamplePackage
import com.dalvevel.testing.network
import com.dalvevel.testing.networkCapabilities
import com.dalvevel.testing.whereApp
import java.io.File
import java.security.KeyStore
import java.time.OffsetDateTime
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * Traffic jobs 3-6 through the app's own chain (1 and 2 are on the map, TrafficMapTest):
 * AppContainer.trafficCoordinator(settings) with the endpoint at the DATEX II stand-in, events
 * matched to the sample package's graph, the route planned by the container's routing engine along
 * Główna (west to east), updated as WhereRoot does for a planned route.
 */
@RunWith(RobolectricTestRunner::class)
class TrafficJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A1's end time lies two hours ahead, so it is still fresh at the 16-minute check in job 5,
     * while R1 and W1, which have no end time, are not.
     */
    private val inTwoHours = OffsetDateTime.now().plusHours(2)
    /**
     * A1 (accident) and R1 (road closure) lie on Główna at lat 52.23, and W1 (works) is on Leśna,
     * 0.008° or about 0.9 km further north.
     */
    private val feed = DatexServer(DatexServer.parseRecords("""
        A1 | Accident | 52.2300,21.0170 | high | 600 | DW719 | Główna | | | $inTwoHours | Zderzenie dwóch aut
        R1 | RoadOrCarriagewayOrLaneManagement/roadClosed | 52.2300,21.0110 | highest | | | Główna | | | | Most zamknięty
        W1 | MaintenanceWorks | 52.2380,21.0110 | low | | | Leśna | | | | Frezowanie
    """.trimIndent()))

    @Before fun setUp() {
        feed.start()
        installSamplePackage()
        network(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_METERED)
    }

    @After fun tearDown() = feed.stop()


    /**
     * Builds enabled traffic settings aimed at the feed's own port on 127.0.0.1.
     */
    private fun settings(path: String = "/snapshotPull", scheme: String = "http", cert: String = "", password: String = "",
                         showOnMap: Boolean = true) =
        TrafficSettings(enabled = true, showOnMap = showOnMap,
            datexEndpoint = "$scheme://127.0.0.1:${feed.port}$path", clientCertPath = cert, clientCertPassword = password)

    /**
     * Plans a car route from lon 21.003 to 21.025 along Główna at lat 52.23, cast to Success.
     */
    private fun plan(): RouteResult = runBlocking {
        (container.routingEngine.route(RouteRequest(GeoPoint(52.2300, 21.0030), GeoPoint(52.2300, 21.0250))) as RoutingOutcome.Success).route
    }

    /** As WhereRoot plans: the whole route from its start. */
    private fun update(s: TrafficSettings, route: RouteResult, app: AppContainer = container) = runBlocking {
        // The route's first point is passed as the current position, as when a route is planned
        // from its start.
        app.trafficCoordinator(s)!!.update(s, true, route.geometry.first(), route.geometry, 50.0)
    }

    /** True when the route drives along Główna (lat 52.230) past [lon]. */
    private fun RouteResult.onGlowna(lon: Double) = geometry.zipWithNext().any { (a, b) ->
        abs(a.lat - 52.23) < 1e-5 && abs(b.lat - 52.23) < 1e-5 && lon in minOf(a.lon, b.lon)..maxOf(a.lon, b.lon)
    }

    @Test
    fun job3_matchedEventsChangeRouting() {
        val before = plan()
        // Before any traffic data, the route runs along Główna past both event positions, 21.011
        // and 21.017.
        assertTrue(before.onGlowna(21.011) && before.onGlowna(21.017))
        val snap = update(settings(), before)
        // Sample graph: Główna edges 10 (lon 21.008-21.014) and 11 (21.014-21.020).
        assertEquals(setOf(10L), snap.blockedEdgeIds)
        assertEquals(mapOf(11L to 600.0), snap.penaltySeconds)
        // Putting the snapshot into the container's edge cost is what makes the next plan avoid
        // both edges.
        container.edgeCost = TrafficEdgeCost(blockedEdgeIds = snap.blockedEdgeIds, penaltySeconds = snap.penaltySeconds)
        val after = plan()
        assertFalse(after.onGlowna(21.011))
        assertFalse(after.onGlowna(21.017))
        // Leaving Główna costs time, so the new route is slower even without paying the penalty.
        assertTrue(after.durationSeconds > before.durationSeconds)
    }

    @Test
    fun job4_eventsDrawnOnTheMapAndRefreshFetchesAgain() {
        val route = plan()
        val shown = update(settings(), route)
        // Every fresh event is drawn, on the route or not, with its blocking flag.
        assertEquals(
            mapOf(GeoPoint(52.23, 21.017) to false, GeoPoint(52.23, 21.011) to true, GeoPoint(52.238, 21.011) to false),
            shown.drawable.associate { it.first.first() to it.second },
        )
        // With showOnMap false, the drawable list comes back empty.
        assertTrue(update(settings(showOnMap = false), route).drawable.isEmpty())
        // A new record on the server: the next update is throttled, a refresh skips the throttle once.
        feed.records = feed.records + DatexServer.Record("N1", "GeneralObstruction", listOf(52.2300 to 21.0230), roadName = "Główna")
        // The fetch a moment ago makes this update too soon, so the new N1 record is not picked up
        // yet.
        assertEquals(TrafficEngine.Status.TooSoon, update(settings(), route).status)
        // onConnectivityRestored lets the next update fetch despite the throttle.
        container.trafficCoordinator(settings())!!.engine.onConnectivityRestored()
        val refreshed = update(settings(), route)
        // There are four records now: A1, R1, W1 and N1. N1 at 21.023 on Główna is the last event
        // along the route and is read as an OBSTACLE.
        assertEquals(TrafficEngine.Status.Refreshed(4), refreshed.status)
        assertEquals(TrafficEventType.OBSTACLE, refreshed.onRoute.last().event.type)
        // The forced fetch starts the interval again, so the very next update is too soon.
        assertEquals(TrafficEngine.Status.TooSoon, update(settings(), route).status)
    }

    @Test
    fun job5_cacheSurvivesRestartOfflineExpiresAndThrottlesHold() {
        // Metered mobile data changing in the background leaves the active unmetered network's state.
        val seen = mutableListOf<ConnectivityState>()
        runBlocking {
            // Dispatchers.Unconfined starts collecting at once, so the current state is recorded
            // before the capability change is delivered.
            val watch = launch(Dispatchers.Unconfined) { container.connectivity.updates().toList(seen) }
            val mobile = networkCapabilities(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
            val cm = whereApp.getSystemService(ConnectivityManager::class.java)!!
            // Every registered callback sees network 7 gain validated internet without
            // NOT_METERED, as mobile data would.
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(7), mobile) }
            watch.cancel()
        }
        // Only the first ONLINE is seen: the metered background network changes nothing.
        assertEquals(listOf(ConnectivityState.ONLINE), seen)
        val route = plan()
        update(settings(), route)
        // A restart offline: a new container reads the events from traffic.sqlite.
        network()
        // A new container over the same app reads the cached events while offline.
        val restarted = AppContainer(whereApp)
        val offline = update(settings(), route, restarted)
        assertEquals(TrafficEngine.Status.NoConnectivity, offline.status)
        // The two cached events on the route are A1 and R1; W1 on Leśna is off the route.
        assertEquals(2, offline.onRoute.size)
        network(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_METERED)
        // Events without an end time live 15 minutes; expired ones are purged a day later.
        val cache = TrafficCache.open(File(whereApp.filesDir, "traffic.sqlite").absolutePath)
        val area = BoundingBox(52.2, 21.0, 52.3, 21.1)
        // 16 minutes on, R1 and W1 (no end time, so a 15-minute life) are stale, while A1, which
        // ends in two hours, is still fresh.
        val later = System.currentTimeMillis() + 16 * 60_000L
        assertEquals(listOf("DATEX II:A1"), cache.fresh(area, later).map { it.id })
        assertEquals(2, cache.stale(area, later).size)
        // A day after that, the two stale events are purged. A1 would only go a day after its own
        // end, at about 26 hours.
        assertEquals(2, cache.purge(later + 24 * 60 * 60_000L))

        // Throttles: 5 minutes between fetches, 10 km of movement, or three intervals standing still
        // (here with a plain GET endpoint).
        var t = 0L
        val provider = DatexIIProvider(settings("/snapshot").datexEndpoint)
        // The engine reads the time from t, so the throttles can be stepped through without
        // waiting.
        val engine = TrafficEngine(provider, cache, restarted.connectivity, clock = { t })
        val here = route.geometry.first()
        // 0.11° of latitude is about 12.2 km, more than the 10 km movement threshold.
        val far = GeoPoint(here.lat + 0.11, here.lon) // 12 km north
        fun at(minutes: Int, p: GeoPoint) = runBlocking { t = minutes * 60_000L; engine.refreshIfNeeded(settings(), true, p, route.geometry, 50.0) }
        assertEquals(TrafficEngine.Status.Refreshed(3), at(0, here))
        // 4 minutes is under the 5-minute interval.
        assertEquals(TrafficEngine.Status.TooSoon, at(4, here))
        // 6 minutes clears the interval, but the position has not moved 10 km and three intervals
        // have not yet passed.
        assertEquals(TrafficEngine.Status.NotMovedEnough, at(6, here))
        // Same time, but 12 km from the last fetch, so it refreshes. Three records come back
        // because N1 is not added in this test.
        assertEquals(TrafficEngine.Status.Refreshed(3), at(6, far))
        // 14 minutes since the fetch at minute 6 while standing still, which is not yet three
        // intervals.
        assertEquals(TrafficEngine.Status.NotMovedEnough, at(20, far))
        // 15 minutes is three 5-minute intervals, so it refreshes without moving.
        assertEquals(TrafficEngine.Status.Refreshed(3), at(21, far))
        cache.close()
    }

    /**
     * Runs the JDK's keytool from java.home with stderr merged into stdout, and fails with its
     * output on a non-zero exit.
     */
    private fun keytool(vararg args: String) {
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, *args).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { out }
    }

    @Test
    fun job6_clientCertificateIsUsedForHttps() {
        val dir = tmp.root.path
        for ((name, pw) in listOf("server" to "serverpw", "client" to "clientpw")) {
            keytool("-genkeypair", "-alias", name, "-keyalg", "EC", "-dname", "CN=$name", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", "$dir/$name.p12", "-storepass", pw, "-ext", "san=ip:127.0.0.1")
            keytool("-exportcert", "-alias", name, "-keystore", "$dir/$name.p12", "-storepass", pw, "-file", "$dir/$name.crt")
        }
        // The server trusts the client's certificate; the "system" trust store holds the server's.
        keytool("-importcert", "-noprompt", "-alias", "client", "-file", "$dir/client.crt", "-keystore", "$dir/server.p12", "-storepass", "serverpw")
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", "$dir/server.crt", "-storetype", "PKCS12",
            "-keystore", "$dir/trust.p12", "-storepass", "trustpw")
        // The server's PKCS12 store serves as its key store and, because it holds the client's
        // certificate, as its trust store as well.
        val serverStore = KeyStore.getInstance("PKCS12").apply { File("$dir/server.p12").inputStream().use { load(it, "serverpw".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(serverStore, "serverpw".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(serverStore) }.trustManagers, null)
        }
        // The plain HTTP feed is stopped and started again with the TLS context.
        feed.stop()
        feed.start(tls = tls)
        // The JVM default trust store now holds the server's certificate, so the app's client
        // accepts the feed. The properties are cleared in finally so they do not outlast the test.
        System.setProperty("javax.net.ssl.trustStore", "$dir/trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "trustpw")
        try {
            val route = plan()
            val withCert = update(settings(scheme = "https", cert = "$dir/client.p12", password = "clientpw"), route)
            // With the client certificate the fetch succeeds and yields the three records.
            assertEquals(TrafficEngine.Status.Refreshed(3), withCert.status)
            // Without a client certificate the HTTPS fetch fails.
            assertTrue(update(settings(scheme = "https"), route).status is TrafficEngine.Status.Failed)
            // A certificate path that does not exist fails with a message naming that path.
            assertEquals(TrafficEngine.Status.Failed("nie znaleziono certyfikatu klienta: $dir/missing.p12"),
                update(settings(scheme = "https", cert = "$dir/missing.p12"), route).status)
        } finally {
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
        }
    }
}
