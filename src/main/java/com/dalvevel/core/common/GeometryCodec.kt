/*
 * Packs point lists into a compact little-endian byte blob and back, and computes their bounding
 * box. Each point takes 8 bytes: the latitude, then the longitude, as 32-bit integers in
 * millionths of a degree, so a round trip keeps six decimal places.
 */
package com.dalvevel.core.common

import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import java.nio.ByteBuffer
import java.nio.ByteOrder

object GeometryCodec {
    fun decode(blob: ByteArray): List<GeoPoint> {
        val buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        // The capacity is sized from the blob length; a trailing remainder shorter than 8 bytes is
        // skipped by the loop.
        val points = ArrayList<GeoPoint>(blob.size / 8)
        while (buffer.remaining() >= 8) {
            val lat = buffer.int / 1e6
            val lon = buffer.int / 1e6
            points.add(GeoPoint(lat, lon))
        }
        return points
    }

    fun encode(points: List<GeoPoint>): ByteArray {
        val buffer = ByteBuffer.allocate(points.size * 8).order(ByteOrder.LITTLE_ENDIAN)
        for (p in points) {
            // Rounds to the nearest millionth, so 52.229676 is stored as 52229676.
            buffer.putInt(Math.round(p.lat * 1e6).toInt())
            buffer.putInt(Math.round(p.lon * 1e6).toInt())
        }
        return buffer.array()
    }

    fun boundsOf(points: List<GeoPoint>): BoundingBox? {
        if (points.isEmpty()) return null
        var minLat = points[0].lat
        var maxLat = points[0].lat
        var minLon = points[0].lon
        var maxLon = points[0].lon
        for (p in points) {
            if (p.lat < minLat) minLat = p.lat
            if (p.lat > maxLat) maxLat = p.lat
            if (p.lon < minLon) minLon = p.lon
            if (p.lon > maxLon) maxLon = p.lon
        }
        return BoundingBox(minLat, minLon, maxLat, maxLon)
    }
}
