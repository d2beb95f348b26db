/*
 * Stand-in for the WHERE package server (the real one cannot be had): a small http server on 127.0.0.1
 * (JDK com.sun.net.httpserver) serving a folder of region packages (each a subfolder with manifest.json),
 * in the format PackageDownloader reads:
 *   GET /catalog.json                  {"regions":[{"region","id","name","path","osmDataDate","layers":[{"id","file",
 *                                      "name","description","size","sha256","required"}]}]}, built on every request
 *                                      from the packages found (sizes and sha256 computed from the files);
 *                                      layers: map and poi (required), routing, trails, contours (when present)
 *   GET /packages/{path}/manifest.json and GET /packages/{path}/{file}; "Range: bytes=N-" gets 206 with the rest.
 * Command line: PackageServer [folder [port]] (defaults target/package-server, 8099); an empty folder first gets
 * the sample package (SamplePackage). Tests: PackageServer(folder).start() ... stop(); port 0 takes a free port.
 */
package com.dalvevel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class PackageServer(private val root: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val address: String get() = "127.0.0.1:$port"

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start(): PackageServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8")
        if (path == "/catalog.json") return send(exchange, 200, catalogJson().toByteArray(), "application/json")
        val file = File(root, path.removePrefix("/packages/")).canonicalFile
        if (!path.startsWith("/packages/") || !file.isFile || !file.path.startsWith(root.canonicalPath + File.separator)) {
            return send(exchange, 404, "not found".toByteArray(), "text/plain")
        }
        val from = Regex("bytes=(\\d+)-").find(exchange.requestHeaders.getFirst("Range") ?: "")?.groupValues?.get(1)?.toLong()
        val length = file.length()
        if (from != null && from >= length) {
            exchange.responseHeaders.add("Content-Range", "bytes */$length")
            return send(exchange, 416, ByteArray(0), "text/plain")
        }
        val start = from ?: 0L
        if (from != null) exchange.responseHeaders.add("Content-Range", "bytes $start-${length - 1}/$length")
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(if (from != null) 206 else 200, length - start)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = raf.read(buf)
                if (n < 0) break
                exchange.responseBody.write(buf, 0, n)
            }
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    /** One region per subfolder holding manifest.json; layer files are those the manifest names. */
    fun catalogJson(): String {
        val regions = root.listFiles { f -> File(f, "manifest.json").isFile }.orEmpty().sortedBy { it.name }.map { dir ->
            val manifest = File(dir, "manifest.json").readText()
            fun field(key: String) = Regex("\"$key\"\\s*:\\s*\"([^\"]*)\"").find(manifest)?.groupValues?.get(1)
            fun sectionFile(section: String) =
                Regex("\"$section\"\\s*:\\s*\\{[^}]*\"file\"\\s*:\\s*\"([^\"]+)\"").find(manifest)?.groupValues?.get(1)
            val region = field("region") ?: dir.name
            val layers = listOf(
                Layer("map", sectionFile("map"), "Mapa", "Podkład mapy (kafelki)", true),
                Layer("poi", sectionFile("poi"), "Punkty (POI)", "Wyszukiwanie, adresy i miejsca", true),
                Layer("routing", sectionFile("routing"), "Routing", "Graf dróg do wyznaczania tras", false),
                Layer("trails", "optional/trails/trails.sqlite", "Szlaki", "Szlaki piesze i rowerowe", false),
                Layer("contours", "optional/contours/contours.sqlite", "Poziomice", "Linie warstwic", false),
            ).filter { it.file != null && File(dir, it.file).isFile }.joinToString(",") { l ->
                val f = File(dir, l.file!!)
                """{"id":"${l.id}","file":"${l.file}","name":"${l.name}","description":"${l.description}",""" +
                    """"size":${f.length()},"sha256":"${SamplePackage.sha256(f)}","required":${l.required}}"""
            }
            val date = field("osmDataDate")?.let { ""","osmDataDate":"$it"""" } ?: ""
            """{"region":"$region","id":"${dir.name}","name":"Region $region","path":"${dir.name}"$date,"layers":[$layers]}"""
        }
        return """{"regions":[${regions.joinToString(",")}]}"""
    }

    private class Layer(val id: String, val file: String?, val name: String, val description: String, val required: Boolean)
}

fun main(args: Array<String>) {
    val folder = File(args.getOrElse(0) { "target/package-server" })
    folder.mkdirs()
    if (folder.listFiles { f -> File(f, "manifest.json").isFile }.isNullOrEmpty()) SamplePackage.writeTo(folder)
    val server = PackageServer(folder, args.getOrElse(1) { "8099" }.toInt()).start()
    println("Serwer pakietów: http://${server.address}/catalog.json (folder ${folder.absolutePath})")
}
