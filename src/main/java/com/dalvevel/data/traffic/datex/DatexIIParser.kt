/*
 * Turns a DATEX II XML stream into a list of traffic events using a SAX handler. The handler
 * tracks the open element path and a text buffer. It opens a fresh record builder whenever a
 * situationRecord starts and fills that builder from leaf elements as they close. When the record
 * closes, it builds an event and appends it. Latitude and longitude are held as pending values
 * until their pointCoordinates element closes. Companion functions map raw strings to event types,
 * severities, bearings and epoch times.
 */
package com.dalvevel.data.traffic.datex

import com.dalvevel.core.model.GeoPoint
import com.dalvevel.data.traffic.TrafficEvent
import com.dalvevel.data.traffic.TrafficEventType
import com.dalvevel.data.traffic.TrafficSeverity
import java.io.InputStream
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Lenient streaming parser for DATEX II publications. It pulls out only what
 * the overlay needs: the situation id, the event class (encoded in the
 * `xsi:type` of `situationRecord`), road reference and name, WGS84 point
 * coordinates, the validity window, the reported delay and a free-text description.
 *
 * Records without positional data are dropped — they cannot be drawn on a map.
 */
class DatexIIParser(
    private val providerName: String,
    private val defaultTtlMillis: Long = 15 * 60 * 1000L,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // Each call creates its own handler and factory, so no parse state is shared between calls;
    // SAX errors from malformed input propagate to the caller.
    fun parse(input: InputStream): List<TrafficEvent> {
        val handler = Handler()
        val factory = SAXParserFactory.newInstance().apply {
            // Namespace awareness makes the parser fill localName and lets the handler look up
            // xsi:type by namespace URI; if a parser does not know the DOCTYPE feature,
            // runCatching swallows the failure and parsing continues without it.
            isNamespaceAware = true
            // Refuse DOCTYPE declarations to block XML entity tricks.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        }
        factory.newSAXParser().parse(input, handler)
        return handler.events
    }

    // Collects one situationRecord. The type starts from xsi:type and may be replaced by
    // descriptor values; road ref, road name and direction keep the first value seen, while times,
    // severity and delay keep the last.
    private inner class Builder(val id: String, var type: TrafficEventType) {
        var severity: TrafficSeverity = TrafficSeverity.UNKNOWN
        var roadRef: String? = null
        var roadName: String? = null
        var direction: Double? = null
        var startTime: Long? = null
        var endTime: Long? = null
        var updatedAt: Long? = null
        var description: String? = null
        var delaySeconds: Int? = null
        val geometry = ArrayList<GeoPoint>()

        /**
         * These hold the coordinates of the current pointCoordinates element until it closes, so a
         * point is added only when both halves are present.
         */
        var pendingLat: Double? = null
        var pendingLon: Double? = null

        /** Refine the coarse `xsi:type` with a more specific descriptor value. */
        fun refineType(descriptorValue: String) {
            // Unrecognised descriptors leave the current type unchanged; a later recognised
            // descriptor overwrites an earlier one.
            val refined = refinedType(descriptorValue) ?: return
            type = refined
        }

        fun build(): TrafficEvent? {
            // A record whose id attribute was missing gets an empty id and is dropped here.
            if (geometry.isEmpty() || id.isBlank()) return null
            // Read once so that updatedAt and expiresAt share one instant. An end time already
            // past falls back to now plus the TTL, 900000 ms by default.
            val now = clock()
            // For example, provider "X" and record "S1" give id "X:S1"; with endTime 1000 and now
            // 5000, expiresAt is 5000 + 900000 = 905000.
            return TrafficEvent(
                id = "$providerName:$id",
                provider = providerName,
                type = type,
                severity = severity,
                geometry = geometry.toList(),
                roadName = roadName,
                roadRef = roadRef,
                directionDegrees = direction,
                startTime = startTime,
                endTime = endTime,
                updatedAt = updatedAt ?: now,
                expiresAt = endTime?.takeIf { it > now } ?: (now + defaultTtlMillis),
                description = description,
                delaySeconds = delaySeconds,
            )
        }
    }

    private inner class Handler : DefaultHandler() {
        val events = ArrayList<TrafficEvent>()
        private var record: Builder? = null
        private val path = ArrayList<String>()
        private val text = StringBuilder()

        override fun startElement(uri: String?, localName: String?, qName: String?, attrs: Attributes?) {
            // Falls back to the qualified name without its prefix, so "d2:latitude" becomes
            // "latitude"; a name without a colon stays whole.
            val name = localName?.takeIf { it.isNotBlank() } ?: qName.orEmpty().substringAfter(':')
            path += name
            // The buffer is cleared at every start and end tag, so a closing element sees only the
            // text after the last tag, never text of its children.
            text.setLength(0)
            if (name == "situationRecord") {
                record = Builder(
                    id = attrs?.getValue("id").orEmpty(),
                    type = typeOf(xsiType(attrs)),
                )
            }
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            // Text is buffered only inside a record, and SAX may deliver one text node in several
            // chunks, hence the append.
            if (record != null && ch != null) text.appendRange(ch, start, start + length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            val name = localName?.takeIf { it.isNotBlank() } ?: qName.orEmpty().substringAfter(':')
            val value = text.toString().trim()
            text.setLength(0)
            val r = record
            // An empty value skips field mapping, but pointCoordinates and situationRecord closing
            // are still handled below.
            if (r != null && value.isNotEmpty()) {
                when (name) {
                    "latitude" -> r.pendingLat = value.toDoubleOrNull()
                    "longitude" -> r.pendingLon = value.toDoubleOrNull()
                    "roadNumber" -> if (r.roadRef == null) r.roadRef = value
                    "roadName", "descriptor" -> if (r.roadName == null) r.roadName = value
                    "directionBound", "alertCDirectionCoded", "directionRelative" ->
                        if (r.direction == null) r.direction = bearingOf(value)
                    "overallStartTime" -> r.startTime = parseTime(value)
                    "overallEndTime" -> r.endTime = parseTime(value)
                    "situationRecordVersionTime" -> r.updatedAt = parseTime(value)
                    "severity" -> r.severity = severityOf(value)
                    "delayTimeValue" -> r.delaySeconds = value.toDoubleOrNull()?.toInt()
                    "obstructionType", "accidentType", "environmentalObstructionType",
                    "roadOrCarriagewayOrLaneManagementType" -> r.refineType(value)
                    "value" -> if ("comment" in path) r.description = r.description ?: value
                }
            }
            // Pending values are cleared even when the pair is incomplete, so a lone latitude
            // cannot pair with a longitude from a later point.
            if (r != null && name == "pointCoordinates") {
                val lat = r.pendingLat
                val lon = r.pendingLon
                if (lat != null && lon != null) r.geometry += GeoPoint(lat, lon)
                r.pendingLat = null
                r.pendingLon = null
            }
            // Clearing the record also stops character buffering until the next situationRecord
            // starts.
            if (name == "situationRecord") {
                record?.build()?.let { events += it }
                record = null
            }
            if (path.isNotEmpty()) path.removeAt(path.size - 1)
        }

        private fun xsiType(attrs: Attributes?): String {
            if (attrs == null) return ""
            // Tries the namespaced attribute first, then the literal "xsi:type" qualified name;
            // "d2:Accident" yields "Accident".
            val raw = attrs.getValue(XSI_NAMESPACE, "type")
                ?: attrs.getValue("xsi:type")
                ?: return ""
            return raw.substringAfter(':')
        }
    }

    private companion object {
        const val XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance"

        /**
         * Branches are checked in order and the first match wins; only an exact "Accident" gives
         * ACCIDENT, while the others match substrings, so "MaintenanceWorks" gives ROADWORKS.
         */
        fun typeOf(xsiType: String): TrafficEventType = when {
            xsiType.equals("Accident", ignoreCase = true) -> TrafficEventType.ACCIDENT
            xsiType.contains("Roadworks", ignoreCase = true) ||
                xsiType.contains("ConstructionWorks", ignoreCase = true) ||
                xsiType.contains("MaintenanceWorks", ignoreCase = true) -> TrafficEventType.ROADWORKS
            xsiType.contains("Obstruction", ignoreCase = true) -> TrafficEventType.OBSTACLE
            xsiType.contains("PoorEnvironmentConditions", ignoreCase = true) -> TrafficEventType.WEATHER
            xsiType.contains("PublicEvent", ignoreCase = true) -> TrafficEventType.EVENT
            xsiType.contains("Management", ignoreCase = true) -> TrafficEventType.OTHER
            else -> TrafficEventType.OTHER
        }

        /**
         * Checked in order: exact closure values give ROAD_CLOSED, any value containing
         * "laneClosure" gives LANE_CLOSED, and a value matching nothing returns null.
         */
        fun refinedType(value: String): TrafficEventType? = when {
            value.equals("roadClosed", ignoreCase = true) ||
                value.equals("carriagewayClosed", ignoreCase = true) ||
                value.equals("closed", ignoreCase = true) -> TrafficEventType.ROAD_CLOSED
            value.contains("laneClosure", ignoreCase = true) ||
                value.equals("laneClosed", ignoreCase = true) -> TrafficEventType.LANE_CLOSED
            value.contains("flooding", ignoreCase = true) -> TrafficEventType.FLOOD
            value.contains("ice", ignoreCase = true) || value.contains("snow", ignoreCase = true) -> TrafficEventType.ICE
            value.contains("fog", ignoreCase = true) || value.contains("visibility", ignoreCase = true) -> TrafficEventType.VISIBILITY
            else -> null
        }

        /**
         * The match is case-insensitive, "none" counts as LOW, and any other word gives UNKNOWN.
         */
        fun severityOf(value: String): TrafficSeverity = when (value.lowercase()) {
            "lowest", "low", "none" -> TrafficSeverity.LOW
            "medium" -> TrafficSeverity.MEDIUM
            "high", "highest" -> TrafficSeverity.HIGH
            else -> TrafficSeverity.UNKNOWN
        }

        /**
         * Degrees clockwise from north in 45-degree steps, so "Eastbound" gives 90.0; a null
         * result leaves direction unset, which lets a later direction element fill it.
         */
        fun bearingOf(value: String): Double? = when (value.lowercase()) {
            "north", "northbound" -> 0.0
            "northeast", "northeastbound" -> 45.0
            "east", "eastbound" -> 90.0
            "southeast", "southeastbound" -> 135.0
            "south", "southbound" -> 180.0
            "southwest", "southwestbound" -> 225.0
            "west", "westbound" -> 270.0
            "northwest", "northwestbound" -> 315.0
            else -> null
        }

        /**
         * Only ISO-8601 text with an offset parses; any other value returns null, and for the
         * version time build then falls back to the current clock.
         */
        fun parseTime(value: String): Long? = try {
            OffsetDateTime.parse(value).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
