package com.dalvevel.data.routing

import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.testing.container
import com.dalvevel.testing.installSamplePackage
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZzProbeTest {
    @Test
    fun probe() {
        installSamplePackage(container)
        val east = GeoPoint(52.2341, 21.0225); val west = GeoPoint(52.2341, 21.005)
        for ((a, b) in listOf(east to west, GeoPoint(52.2221, 21.0141) to GeoPoint(52.2379, 21.0141), GeoPoint(52.2261, 21.0081) to GeoPoint(52.2301, 21.0141)))
        for (p in RoutingProfile.values()) {
            val o = runBlocking { container.routingEngine.route(RouteRequest(a, b, profile = p)) }
            if (o is RoutingOutcome.Success) println("PROBE $p ${o.route.distanceMeters} ${o.route.durationSeconds} asc=${o.route.ascentMeters} ${o.route.maneuvers.map { it.instruction + "|" + it.type }}")
            else println("PROBE $p $o")
        }
    }
}
