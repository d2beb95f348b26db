/*
 * Turns a RouteRequest into a Valhalla route request body and turns the engine's response text
 * back into a RoutingOutcome, with no state kept between calls. toRequestJson lists the locations,
 * picks a costing name and adds avoid factors only for cars. parseResponse walks the trip's legs
 * and decodes each leg's shape with decodePolyline6 into one joined geometry. It maps maneuver ids
 * through maneuverType, then derives distance, duration and a bounding box.
 */
package com.dalvevel.data.routing

import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.Maneuver
import com.dalvevel.core.model.ManeuverType
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.core.model.RoutingProfile
import org.json.JSONArray
import org.json.JSONObject

/** Builds Valhalla "route" request JSON and parses its response. Pure → unit-testable. */
object RouteJson {

    fun toRequestJson(request: RouteRequest): String {
        val locations = JSONArray()
        (listOf(request.start) + request.via + request.destination).forEach {
            locations.put(JSONObject().put("lat", it.lat).put("lon", it.lon))
        }
        val costing = when (request.profile) {
            RoutingProfile.CAR -> "auto"
            RoutingProfile.WALK -> "pedestrian"
            RoutingProfile.BICYCLE -> "bicycle"
        }
        // costing_options is always sent, and stays an empty object for walking and cycling.
        val costingOptions = JSONObject().apply {
            if (request.profile == RoutingProfile.CAR) {
                put("auto", JSONObject().apply {
                    // Valhalla uses preference factors (0.0 = avoid, 1.0 = allow/prefer).
                    if (request.avoidTolls) put("use_tolls", 0.0)
                    if (request.avoidFerries) put("use_ferry", 0.0)
                    if (request.avoidMotorways) put("use_highways", 0.0)
                })
            }
        }
        return JSONObject()
            .put("locations", locations)
            .put("costing", costing)
            .put("costing_options", costingOptions)
            .put("units", "kilometers")
            .put("language", "pl-PL")
            .toString()
    }

    /**
     * An "error" field means no route; a missing trip or legs means a malformed reply; text that
     * is not valid JSON makes the JSONObject constructor throw instead of returning an outcome.
     */
    fun parseResponse(json: String, profile: RoutingProfile): RoutingOutcome {
        val root = JSONObject(json)
        // Valhalla returns an "error" field when no route exists.
        if (root.has("error")) return RoutingOutcome.NoRouteFound(root.optString("error", "Nie znaleziono trasy"))
        val trip = root.optJSONObject("trip")
            ?: return RoutingOutcome.Error("Brak sekcji trip w odpowiedzi silnika")
        val legs = trip.optJSONArray("legs") ?: return RoutingOutcome.Error("Brak legs w odpowiedzi silnika")

        val geometry = ArrayList<GeoPoint>()
        val maneuvers = ArrayList<Maneuver>()
        for (i in 0 until legs.length()) {
            val leg = legs.getJSONObject(i)
            val legPoints = decodePolyline6(leg.optString("shape"))
            // A maneuver's begin_shape_index counts within its own leg's shape, so the size before
            // appending turns it into an index into the joined list; with a 10-point first leg,
            // index 3 in the second leg becomes 13.
            val legOffset = geometry.size
            geometry.addAll(legPoints)
            // A leg without maneuvers still adds its points to the geometry.
            val mans = leg.optJSONArray("maneuvers") ?: continue
            for (j in 0 until mans.length()) {
                val m = mans.getJSONObject(j)
                val beginGlobal = m.optInt("begin_shape_index", 0) + legOffset
                // An index past the end falls back to the last point so far; only an empty
                // geometry at this point gives an Error.
                val position = geometry.getOrNull(beginGlobal) ?: geometry.lastOrNull()
                    ?: return RoutingOutcome.Error("Pusta geometria trasy")
                maneuvers.add(
                    Maneuver(
                        type = maneuverType(m.optInt("type", -1)),
                        instruction = m.optString("instruction"),
                        streetName = m.optJSONArray("street_names")?.optString(0),
                        position = position,
                        distanceMeters = m.optDouble("length", 0.0) * 1000.0,
                        durationSeconds = m.optDouble("time", 0.0),
                    ),
                )
            }
        }
        // This also catches replies whose legs have no shape and no maneuvers, which the loop
        // never rejects.
        if (geometry.isEmpty()) return RoutingOutcome.Error("Pusta geometria trasy")

        val summary = trip.optJSONObject("summary")
        // The box starts as a single point at the first coordinate and widens with each later
        // point.
        val bbox = geometry.fold(BoundingBox(geometry[0].lat, geometry[0].lon, geometry[0].lat, geometry[0].lon)) { acc, p ->
            BoundingBox(minOf(acc.minLat, p.lat), minOf(acc.minLon, p.lon), maxOf(acc.maxLat, p.lat), maxOf(acc.maxLon, p.lon))
        }
        return RoutingOutcome.Success(
            RouteResult(
                distanceMeters = (summary?.optDouble("length", 0.0) ?: 0.0) * 1000.0,
                durationSeconds = summary?.optDouble("time", 0.0) ?: 0.0,
                geometry = geometry,
                maneuvers = maneuvers,
                boundingBox = bbox,
                profile = profile,
            ),
        )
    }

    /** Valhalla TripDirections maneuver type ids → app model. */
    private fun maneuverType(valhallaType: Int): ManeuverType = when (valhallaType) {
        // Any id without a branch here, such as 0, 7 or 17, maps to OTHER.
        1, 2, 3 -> ManeuverType.START          // kStart, kStartRight, kStartLeft
        4, 5, 6 -> ManeuverType.DESTINATION    // kDestination, kDestinationRight/Left
        8 -> ManeuverType.CONTINUE             // kContinue
        9 -> ManeuverType.SLIGHT_RIGHT
        10 -> ManeuverType.TURN_RIGHT
        11 -> ManeuverType.SHARP_RIGHT
        12, 13 -> ManeuverType.UTURN           // kUturnRight/Left
        14 -> ManeuverType.SHARP_LEFT
        15 -> ManeuverType.TURN_LEFT
        16 -> ManeuverType.SLIGHT_LEFT
        18, 19, 20, 21 -> ManeuverType.EXIT    // kRampRight/Left, kExitRight/Left
        22, 23, 24 -> ManeuverType.CONTINUE    // kStayStraight/Right/Left
        25 -> ManeuverType.MERGE
        26 -> ManeuverType.ROUNDABOUT_ENTER
        27 -> ManeuverType.ROUNDABOUT_EXIT
        28 -> ManeuverType.FERRY
        else -> ManeuverType.OTHER
    }

    /** Polyline6: precision 1e-6, same encoding algorithm as Polyline5. */
    fun decodePolyline6(encoded: String): List<GeoPoint> {
        val result = mutableListOf<GeoPoint>()
        var lat = 0L
        var lng = 0L
        var index = 0
        // Each point is two variable-length numbers, latitude first. Each character minus 63 gives
        // five data bits plus a 0x20 flag that means more characters follow. A truncated string
        // runs past the end and throws.
        while (index < encoded.length) {
            var shift = 0
            var delta = 0L
            var byte: Long
            do {
                byte = (encoded[index++].code - 63).toLong() // '?' offset removed
                delta = delta or ((byte and 0x1F) shl shift)
                shift += 5
            } while (byte >= 0x20)
            // The lowest bit carries the sign: 4 decodes to +2 and 3 decodes to -2. The result is
            // added to the previous point, because the encoding stores differences.
            lat += if ((delta and 1) != 0L) (delta shr 1).inv() else (delta shr 1)

            shift = 0
            delta = 0L
            do {
                byte = (encoded[index++].code - 63).toLong()
                delta = delta or ((byte and 0x1F) shl shift)
                shift += 5
            } while (byte >= 0x20)
            lng += if ((delta and 1) != 0L) (delta shr 1).inv() else (delta shr 1)

            // Six decimal places of precision, so 52229676 becomes 52.229676 degrees.
            result += GeoPoint(lat / 1_000_000.0, lng / 1_000_000.0)
        }
        return result
    }
}
