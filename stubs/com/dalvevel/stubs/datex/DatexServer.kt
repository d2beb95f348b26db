/*
 * Stand-in for a DATEX II publisher (the national access point the traffic setting points at),
 * which cannot be had here. It serves over http (or https with a client certificate, for tests)
 * on 127.0.0.1 a DATEX II 2.x SituationPublication built from the situation records it is given:
 *   POST /snapshotPull  with a SOAP snapshotPullRequest -> the publication in a SOAP envelope
 *   GET  /snapshot (or /) -> the bare d2LogicalModel
 * gzip-encoded when the request says Accept-Encoding: gzip. Wrong method: 405, other paths: 404.
 * Records come from a text file, one per line (fields split by '|', trailing ones may be left out):
 *   id | xsiType[/detail] | lat,lon[;lat,lon...] | severity | delay s | road number | road name |
 *   direction | overall start | overall end | comment        (times ISO-8601 with offset)
 * Run: DatexServerKt <port> <records-file>, e.g. sample-records.txt next to this file (see the README)
 */
package com.dalvevel.stubs.datex

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import java.util.zip.GZIPOutputStream
import javax.net.ssl.SSLContext

class DatexServer(@Volatile var records: List<Record>) {

    /** One situation record; [detail] goes into the element the type carries (accidentType, ...). */
    data class Record(
        val id: String,
        val type: String,
        val points: List<Pair<Double, Double>>,
        val detail: String? = null,
        val severity: String? = null,
        val delaySeconds: Int? = null,
        val roadNumber: String? = null,
        val roadName: String? = null,
        val direction: String? = null,
        val start: String? = null,
        val end: String? = null,
        val comment: String? = null,
    )

    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port

    /** Starts on 127.0.0.1:[port] (0 = any free port); with [tls] as https requiring a client certificate. */
    fun start(port: Int = 0, tls: SSLContext? = null): DatexServer {
        val address = InetSocketAddress("127.0.0.1", port)
        server = (if (tls == null) HttpServer.create(address, 0) else HttpsServer.create(address, 0).apply {
            httpsConfigurator = object : HttpsConfigurator(tls) {
                override fun configure(params: HttpsParameters) {
                    params.setSSLParameters(tls.defaultSSLParameters.apply { needClientAuth = true })
                }
            }
        }).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimEnd('/')
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (code, text) = when {
                path.endsWith("/snapshotPull") && ex.requestMethod != "POST" -> 405 to "snapshotPull needs POST"
                path.endsWith("/snapshotPull") && !body.contains("snapshotPullRequest") -> 400 to "no snapshotPullRequest"
                path.endsWith("/snapshotPull") -> 200 to soap(publication())
                path != "" && !path.endsWith("/snapshot") -> 404 to "not found"
                ex.requestMethod != "GET" -> 405 to "snapshot needs GET"
                else -> 200 to XML_DECLARATION + publication()
            }
            var bytes = text.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", if (code == 200) "text/xml; charset=utf-8" else "text/plain")
            if (code == 200 && ex.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") == true) {
                bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
                ex.responseHeaders.add("Content-Encoding", "gzip")
            }
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    /** The d2LogicalModel with one situation per record (no XML declaration). */
    fun publication(now: OffsetDateTime = OffsetDateTime.now()): String = buildString {
        append("<d2LogicalModel xmlns=\"http://datex2.eu/schema/2/2_0\" ")
        append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" modelBaseVersion=\"2\">\n")
        append("<exchange><supplierIdentification><country>pl</country><nationalIdentifier>WHERE-STUB")
        append("</nationalIdentifier></supplierIdentification></exchange>\n")
        append("<payloadPublication xsi:type=\"SituationPublication\" lang=\"pl\">\n")
        append("<publicationTime>$now</publicationTime>\n")
        for (r in records) {
            append("<situation id=\"S-${esc(r.id)}\" version=\"1\">\n")
            append("<situationRecord xsi:type=\"${esc(r.type)}\" id=\"${esc(r.id)}\" version=\"1\">\n")
            append("<situationRecordVersionTime>$now</situationRecordVersionTime>\n")
            r.severity?.let { append("<severity>${esc(it)}</severity>\n") }
            append("<validity><validityStatus>active</validityStatus><validityTimeSpecification>")
            append("<overallStartTime>${esc(r.start ?: now.toString())}</overallStartTime>")
            r.end?.let { append("<overallEndTime>${esc(it)}</overallEndTime>") }
            append("</validityTimeSpecification></validity>\n")
            r.delaySeconds?.let { append("<impact><delays><delayTimeValue>$it.0</delayTimeValue></delays></impact>\n") }
            r.comment?.let {
                append("<generalPublicComment><comment><values><value lang=\"pl\">${esc(it)}</value>")
                append("</values></comment></generalPublicComment>\n")
            }
            append("<groupOfLocations xsi:type=\"${if (r.points.size > 1) "Linear" else "Point"}\">\n")
            r.roadNumber?.let { append("<roadNumber>${esc(it)}</roadNumber>") }
            r.roadName?.let { append("<roadName>${esc(it)}</roadName>") }
            r.direction?.let { append("<directionBound>${esc(it)}</directionBound>") }
            for ((lat, lon) in r.points) {
                append("<pointByCoordinates><pointCoordinates><latitude>$lat</latitude>")
                append("<longitude>$lon</longitude></pointCoordinates></pointByCoordinates>\n")
            }
            append("</groupOfLocations>\n")
            r.detail?.let { append("<${detailElement(r.type)}>${esc(it)}</${detailElement(r.type)}>\n") }
            append("</situationRecord>\n</situation>\n")
        }
        append("</payloadPublication>\n</d2LogicalModel>\n")
    }

    companion object {
        private const val XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"

        private fun soap(payload: String) = XML_DECLARATION +
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soapenv:Body>\n$payload</soapenv:Body></soapenv:Envelope>\n"

        private fun detailElement(type: String): String = when {
            type.contains("Accident") -> "accidentType"
            type.contains("EnvironmentalObstruction") -> "environmentalObstructionType"
            type.contains("Obstruction") -> "obstructionType"
            type.contains("Management") -> "roadOrCarriagewayOrLaneManagementType"
            type.contains("PoorEnvironment") -> "poorEnvironmentType"
            else -> "roadMaintenanceType"
        }

        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        /** Reads records from the text format in the header ('#' lines and blank lines skipped). */
        fun parseRecords(text: String): List<Record> = text.lines()
            .filter { it.isNotBlank() && !it.trimStart().startsWith("#") }
            .map { line ->
                val f = line.split('|').map { it.trim() }
                fun at(i: Int) = f.getOrNull(i)?.takeIf { it.isNotEmpty() }
                Record(
                    id = f[0],
                    type = f[1].substringBefore('/'),
                    detail = f[1].substringAfter('/', "").ifEmpty { null },
                    points = f[2].split(';').map { p -> p.substringBefore(',').trim().toDouble() to p.substringAfter(',').trim().toDouble() },
                    severity = at(3),
                    delaySeconds = at(4)?.toInt(),
                    roadNumber = at(5),
                    roadName = at(6),
                    direction = at(7),
                    start = at(8),
                    end = at(9),
                    comment = at(10),
                )
            }
    }
}

fun main(args: Array<String>) {
    require(args.size == 2) { "usage: DatexServerKt <port> <records-file>" }
    val server = DatexServer(DatexServer.parseRecords(File(args[1]).readText())).start(args[0].toInt())
    println("DATEX II stand-in: http://127.0.0.1:${server.port}/snapshotPull (SOAP POST), /snapshot (GET)")
}
