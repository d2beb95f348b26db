/*
 * Reads DATEX II traffic events from a local XML file or an HTTP(S) endpoint, parses them with the
 * supplied parser and keeps only those touching the requested bounding box. events() runs on the
 * IO dispatcher and tries localFile() first; when that yields no file it calls fetch(). fetch()
 * configures one connection per call, installs a client-certificate socket factory from
 * clientCertificateFactory() for HTTPS, sends the body or a GET, checks the status, unwraps gzip
 * and hands the stream to the parser. Any exception along the way comes back as a failed Result.
 */
package com.dalvevel.data.traffic.datex

import com.dalvevel.core.model.BoundingBox
import com.dalvevel.data.traffic.TrafficEvent
import com.dalvevel.data.traffic.TrafficProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.KeyStore
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Provider zdarzeń drogowych DATEX II.
 *
 * `endpoint` może wskazywać:
 *  - punkt HTTP/HTTPS — gdy `requestBody` jest niepuste, zapytanie idzie metodą POST
 *    (np. z kopertą SOAP [SNAPSHOT_PULL_TEMPLATE]), w przeciwnym razie robimy zwykłe GET.
 *    Obsługa `Content-Encoding: gzip`; gdy `clientCertPath` niepuste, dla HTTPS tworzymy
 *    SSLSocketFactory z certyfikatem klienta (PKCS#12);
 *  - bezpośredni adres pliku XML (file://… lub ścieżka).
 * Zwracane są tylko zdarzenia, których geometria ma choć jeden punkt w `area`.
 */
class DatexIIProvider(
    private val endpoint: String,
    override val name: String = "DATEX II",
    private val headers: Map<String, String> = emptyMap(),
    private val requestBody: String = "",
    private val contentType: String = "text/xml; charset=utf-8",
    private val soapAction: String? = null,
    /** Certyfikat klienta (PKCS#12) do uwierzytelnienia client-auth w TLS. */
    private val clientCertPath: String = "",
    /** Hasło do pliku certyfikatu (puste, gdy brak). */
    private val clientCertPassword: String = "",
    private val parser: DatexIIParser = DatexIIParser(name),
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
) : TrafficProvider {

    override suspend fun events(area: BoundingBox): Result<List<TrafficEvent>> = withContext(Dispatchers.IO) {
        runCatching {
            // A local file wins whenever it exists; otherwise the endpoint is fetched over the
            // network.
            val events = localFile(endpoint)?.let { f -> f.inputStream().use { parser.parse(it) } } ?: fetch()
            // An event is kept if at least one of its geometry points lies in the area, so a route
            // crossing the box from outside is kept, while an event with empty geometry is
            // dropped.
            events.filter { e -> e.geometry.any { area.contains(it) } }
        }
    }

    private fun fetch(): List<TrafficEvent> {
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        conn.connectTimeout = connectTimeoutMs
        conn.readTimeout = readTimeoutMs
        conn.setRequestProperty("Accept-Encoding", "gzip")
        conn.setRequestProperty("Accept", "application/xml, text/xml")
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        // For HTTPS, a configured but missing certificate file throws here, which fails the whole
        // call instead of falling back to a plain connection.
        if (conn is HttpsURLConnection) {
            clientCertificateFactory()?.let { conn.sslSocketFactory = it }
        }
        // isNotBlank means a whitespace-only body still produces a GET.
        if (requestBody.isNotBlank()) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", contentType)
            soapAction?.let { conn.setRequestProperty("SOAPAction", it) }
        } else {
            conn.requestMethod = "GET"
        }
        try {
            if (requestBody.isNotBlank()) {
                conn.outputStream.use { it.write(requestBody.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and reads the status line, so the body must
            // already be written at this point.
            val code = conn.responseCode
            if (code !in 200..299) {
                // The hint is added only for a 405 on a GET, e.g. a snapshot-pull endpoint queried
                // without a SOAP body.
                val hint = if (code == 405 && requestBody.isBlank())
                    " — ten punkt wymaga zapytania POST (snapshotPull), nie GET" else ""
                throw IllegalStateException("punkt dostępowy odpowiedział $code$hint")
            }
            val raw = conn.inputStream
            // A missing Content-Encoding header gives null, and the nullable equals then returns
            // false, so the raw stream is used.
            val stream = if (conn.contentEncoding.equals("gzip", ignoreCase = true)) GZIPInputStream(raw) else raw
            return stream.use { parser.parse(it) }
        } finally {
            // Runs after the stream is closed and also when an exception is thrown.
            conn.disconnect()
        }
    }

    /** Tworzy SSLSocketFactory z certyfikatem klienta (PKCS#12); null, gdy certyfikat nie skonfigurowany. */
    private fun clientCertificateFactory(): SSLSocketFactory? {
        val path = clientCertPath.trim()
        if (path.isBlank()) return null
        val file = File(path)
        if (!file.isFile) throw IllegalStateException("nie znaleziono certyfikatu klienta: $path")
        // An empty password becomes an empty char array, used both to open the store and to unlock
        // its key.
        val password = clientCertPassword.toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            file.inputStream().use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore, password)
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(null as KeyStore?) // systemowy magazyn zaufanych certyfikatów serwera
        }
        // Passing null for the random source lets the TLS context pick its default.
        return SSLContext.getInstance("TLS").apply {
            init(kmf.keyManagers, tmf.trustManagers, null)
        }.socketFactory
    }

    private fun localFile(endpoint: String): File? {
        val e = endpoint.trim()
        if (e.startsWith("http://", true) || e.startsWith("https://", true)) return null
        val path = if (e.startsWith("file://", true)) URI(e).path else e
        // Returns null when no regular file exists there, which sends events() on to fetch().
        return File(path).takeIf { it.isFile }
    }

    companion object {
        /**
         * Ready-made SOAP body for requestBody; being const, it can be passed directly as a
         * constructor argument.
         */
        const val SNAPSHOT_PULL_TEMPLATE = """<?xml version="1.0" encoding="UTF-8"?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/">
  <soapenv:Body>
    <snapshotPullRequest/>
  </soapenv:Body>
</soapenv:Envelope>"""
    }
}
