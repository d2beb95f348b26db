package com.dalvevel.data.map

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/**
 * Pobiera pakiety map z serwera: katalog przez [fetchCatalog], wybrane warstwy
 * przez [download] (z wznawianiem, gdy serwer obsługuje Range), weryfikując je
 * sumą kontrolną SHA-256.
 */
class PackageDownloader(private val paths: WherePaths) {

    /** Pobiera i parsuje `catalog.json` z serwera o podanym adresie. */
    suspend fun fetchCatalog(address: String): Result<ServerCatalog> = withContext(Dispatchers.IO) {
        runCatching {
            val baseUrl = normalizeBaseUrl(address)
            val json = readTextWithTimeout(URL("$baseUrl/catalog.json"))
            ServerCatalog(baseUrl = baseUrl, regions = parseRegions(json))
        }
    }

    /**
     * Pobiera do `data/<region>.downloading/` tylko wybrane [layerIds], składa
     * `manifest.json`, a na końcu podmienia nim katalog `data/<region>/`.
     *
     * Każdy plik sprawdzany jest sumą kontrolną z manifestu (lub, gdy jej brak,
     * z katalogu). UI obserwuje postęp przez [Flow]<[PackageOperation]>.
     */
    fun download(
        catalog: ServerCatalog,
        region: CatalogRegion,
        layerIds: Set<String>,
    ): Flow<PackageOperation> = flow {
        paths.ensureCreated()
        val layers = region.layers.filter { it.id in layerIds }
        if (layers.isEmpty()) {
            emit(PackageOperation.Failed("Nie wybrano zadnej warstwy"))
            return@flow
        }

        val target = File(paths.data, region.region.lowercase())
        // Stały katalog pobrań, czyszczony przed każdym pobraniem.
        val staging = File(paths.data, "${region.region.lowercase()}.downloading")
        if (!isInside(paths.data, target) || !isInside(paths.data, staging)) {
            emit(PackageOperation.Failed("Nieprawidłowa nazwa regionu ${region.name}"))
            return@flow
        }
        // Clearing staging first keeps files from an earlier attempt from mixing into this
        // package.
        staging.deleteRecursively()
        staging.mkdirs()
        emit(PackageOperation.Progress("Pobieram opis pakietu", 0, 1))
        val manifest = runCatching { readTextWithTimeout(URL("${catalog.baseUrl}/packages/${region.path}/manifest.json")) }
            .getOrElse {
                staging.deleteRecursively()
                emit(PackageOperation.Failed("Nie udało się pobrać opisu pakietu: ${it.message}"))
                return@flow
            }
        // Sumy z pobranego manifestu mają pierwszeństwo; sumy z katalogu są zapasowe.
        val manifestSums = checksumsFrom(manifest)

        val totalBytes = layers.sumOf { it.sizeBytes }
        var doneBytes = 0L

        for (layer in layers) {
            val destination = File(staging, layer.file)
            if (!isInside(staging, destination)) {
                emit(PackageOperation.Failed("Nieprawidłowa nazwa pliku warstwy ${layer.name}"))
                return@flow
            }
            destination.parentFile?.mkdirs()
            val url = "${catalog.baseUrl}/packages/${region.path}/${layer.file}"
            // The layer's starting offset is snapshotted. For layers of 100 and 50 bytes, 20 bytes
            // into the second reports 120 of 150.
            val alreadyDone = doneBytes
            runCatching {
                downloadWithResume(url, destination, layer.sizeBytes) { fileBytes ->
                    emit(PackageOperation.Progress("Pobieram ${layer.name}", alreadyDone + fileBytes, totalBytes))
                }
            }.onFailure {
                // Staging is not deleted here. Only a checksum mismatch or a manifest failure
                // clears it.
                emit(PackageOperation.Failed("Nie udalo sie pobrac ${layer.name}: ${it.message}"))
                return@flow
            }
            // Weryfikacja również wtedy, gdy plik był już kompletny.
            val expectedSha = manifestSums[layer.id] ?: layer.sha256
            if (expectedSha != null) {
                emit(PackageOperation.Progress("Sprawdzam ${layer.name}", doneBytes, totalBytes))
                val actual = sha256Of(destination)
                // ignoreCase lets an upper-case server digest match, since sha256Of produces lower
                // case.
                if (!actual.equals(expectedSha, ignoreCase = true)) {
                    staging.deleteRecursively()
                    emit(
                        PackageOperation.Failed(
                            "Suma kontrolna ${layer.name} się nie zgadza — plik na serwerze " +
                                "mógł się zmienić w trakcie. Połącz się ponownie i spróbuj jeszcze raz.",
                        ),
                    )
                    return@flow
                }
            }
            // This adds the catalog size, not the bytes actually written, so the totals stay
            // consistent with totalBytes.
            doneBytes += layer.sizeBytes
        }

        emit(PackageOperation.Progress("Zapisuję manifest", totalBytes, totalBytes))
        // Poprzedni manifest zachowuje wpisy warstw niepobranych tym razem.
        val previousManifest = File(target, "manifest.json")
            .takeIf { it.isFile }
            ?.let { runCatching { it.readText() }.getOrNull() }
        // Zastępujemy cały katalog regionu, więc pliki warstw niepobranych tym razem
        // przenosimy z dotychczasowej instalacji.
        retainExisting(target, staging)
        File(staging, "manifest.json").writeText(mergeManifest(manifest, layerIds, previousManifest))

        // Zamiana: najpierw kasujemy stary target, potem przenosimy staging.
        target.deleteRecursively()
        if (staging.renameTo(target)) {
            emit(PackageOperation.Finished("Pobrano pakiet ${region.name}"))
        } else {
            // Staging zostaje na dysku.
            emit(
                PackageOperation.Failed(
                    "Nie udało się zapisać pakietu. Dane czekają w katalogu ${staging.name} " +
                        "— spróbuj pobrać jeszcze raz.",
                ),
            )
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Przenosi (lub, gdy się nie da, kopiuje) do [staging] pliki dotychczasowej
     * instalacji, których tam jeszcze nie ma, z wyjątkiem `manifest.json`.
     */
    private fun retainExisting(target: File, staging: File) {
        if (!target.isDirectory) return
        target.walkTopDown().filter { it.isFile }.forEach { existing ->
            val relative = existing.relativeTo(target).path
            if (relative == "manifest.json") return@forEach
            val inStaging = File(staging, relative)
            // Freshly downloaded files win over installed ones. manifest.json is skipped because
            // it is rebuilt from the merged manifest.
            if (inStaging.exists()) return@forEach
            inStaging.parentFile?.mkdirs()
            // A rename can fail across file systems. The copy is the fallback, and if it also
            // fails the file is left out without an error.
            if (!existing.renameTo(inStaging)) {
                runCatching { existing.copyTo(inStaging) }
            }
        }
    }

    /**
     * Pobiera plik od bajtu, w którym kończy się [destination], i dopisuje do niego
     * resztę (`Range`). Gdy serwer nie obsłużył zakresu (200 zamiast 206) plik leci
     * od zera. Cały plik już istniejący nie jest ruszany. Sprawdza anulowanie między
     * blokami.
     */
    private suspend fun downloadWithResume(
        url: String,
        destination: File,
        expectedSize: Long,
        onProgress: suspend (fileBytes: Long) -> Unit,
    ) {
        var have = if (destination.isFile) destination.length() else 0L
        // A complete file is not fetched again, but it still goes through the checksum below.
        if (expectedSize > 0 && have >= expectedSize) return  // komplet, nie ma co pobierać
        // Reached only when expectedSize is 0, because the catalog gave no size. Any leftover file
        // is then dropped and fetched whole.
        if (have > expectedSize) {
            // Plik większy niż oczekiwany — kasujemy i zaczynamy od nowa.
            destination.delete()
            have = 0
        }

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        // The Range header is sent only when a partial file exists, asking for the bytes from its
        // end onward.
        if (have > 0) connection.setRequestProperty("Range", "bytes=$have-")
        try {
            val code = connection.responseCode
            // Any other status, such as 416, aborts this layer.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw IllegalStateException("HTTP $code")
            }
            val append = code == HttpURLConnection.HTTP_PARTIAL
            // With append false, FileOutputStream truncates the file, so the count must restart
            // with it. A 200 reply to a Range request carries the whole body.
            if (!append) have = 0  // serwer nie obsłużył zakresu — zaczynamy od zera
            connection.inputStream.use { input ->
                FileOutputStream(destination, append).use { out ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    var sinceProgress = 0L
                    while (true) {
                        // Cancellation is checked per 64 KiB block and leaves the partial file on
                        // disk.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        have += read
                        sinceProgress += read
                        if (sinceProgress >= PROGRESS_EVERY_BYTES) {
                            onProgress(have)
                            sinceProgress = 0L
                        }
                    }
                }
            }
            // This reports the bytes left after the last full megabyte, and also the existing size
            // when the body is empty.
            onProgress(have)
        } finally {
            // disconnect runs on success, error and cancellation alike.
            connection.disconnect()
        }
    }

    /** Czy [file] leży wewnątrz katalogu [base] (po rozwinięciu ścieżek). */
    private fun isInside(base: File, file: File): Boolean {
        val basePath = base.canonicalFile.toPath()
        val filePath = file.canonicalFile.toPath()
        // Canonical paths resolve "..", so a region "../x" lands outside data and is rejected.
        // Path.startsWith compares whole names, so "data2" is not inside "data". The base itself
        // does not count as inside, so an empty name is refused.
        return filePath != basePath && filePath.startsWith(basePath)
    }

    /** Suma SHA-256 pliku w postaci hex (małe litery). */
    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // 32 digest bytes give 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Czyta zasób HTTP jako tekst, z timeoutami [CONNECT_TIMEOUT_MS]/[READ_TIMEOUT_MS]. */
    private fun readTextWithTimeout(url: URL): String {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** Domyślny port serwera map. */
        const val DEFAULT_PORT: Int = 8099

        private const val CONNECT_TIMEOUT_MS = 8000
        private const val READ_TIMEOUT_MS = 30000
        private const val BUFFER_BYTES = 64 * 1024
        private const val PROGRESS_EVERY_BYTES = 1_000_000L

        /** Normalizuje adres wpisany przez użytkownika do postaci `http://host:port`. */
        fun normalizeBaseUrl(address: String): String {
            var s = address.trim().trimEnd('/')
            if (s.endsWith("/catalog.json")) s = s.removeSuffix("/catalog.json")
            if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
            if (!s.substringAfter("://").contains(':')) s += ":$DEFAULT_PORT"
            return s
        }

        /**
         * Parsuje `catalog.json`. Pola opcjonalne (size, sha256,
         * name, description, path, osmDataDate, required) czytamy defensywnie.
         */
        fun parseRegions(catalogJson: String): List<CatalogRegion> {
            val root = JSONObject(catalogJson)
            // A catalog with no "regions" array yields no regions, not an error. A missing layer
            // id or file, or a missing region, throws a JSONException, which fetchCatalog returns
            // as a failure.
            val regionsJson = root.optJSONArray("regions") ?: return emptyList()
            return (0 until regionsJson.length()).map { i ->
                val r = regionsJson.getJSONObject(i)
                val layersJson = r.optJSONArray("layers")
                val layers = (0 until (layersJson?.length() ?: 0)).map { j ->
                    val l = layersJson!!.getJSONObject(j)
                    CatalogLayer(
                        id = l.getString("id"),
                        name = l.optString("name", l.getString("id")),
                        description = l.optString("description", ""),
                        file = l.getString("file"),
                        sizeBytes = l.optLong("size", 0L),
                        sha256 = l.optString("sha256").takeIf { it.isNotBlank() },
                        required = l.optBoolean("required", false),
                    )
                }
                CatalogRegion(
                    id = r.optString("id", r.optString("region")),
                    region = r.getString("region"),
                    name = r.optString("name", r.getString("region")),
                    path = r.optString("path", r.getString("region")),
                    osmDataDate = r.optString("osmDataDate").takeIf { it.isNotBlank() },
                    layers = layers,
                )
            }
        }

        /**
         * Digesty SHA-256 z manifestu według id komponentu (`map`/`poi`/`routing`).
         * Pusta mapa przy nieczytelnym manifeście — wtedy rozstrzyga sam katalog.
         */
        fun checksumsFrom(manifestJson: String): Map<String, String> {
            val manifest = runCatching { JSONObject(manifestJson) }.getOrNull() ?: return emptyMap()
            val result = mutableMapOf<String, String>()
            // Only these three ids are read. Any other layer id is checked against the catalog
            // digest, or not at all if that is blank.
            for (id in listOf("map", "poi", "routing")) {
                val section = manifest.optJSONObject(id) ?: continue
                val sha = section.optString("sha256").takeIf { it.isNotBlank() } ?: continue
                result[id] = sha
            }
            return result
        }

        /**
         * Usuwa z manifestu komponenty spoza [layerIds], żeby odpowiadał faktycznie
         * pobranym warstwom.
         */
        fun filterManifest(manifestJson: String, layerIds: Set<String>): String =
            mergeManifest(manifestJson, layerIds, previousManifestJson = null)

        /**
         * Jak [filterManifest], ale komponent spoza [layerIds] zostaje, gdy zawiera
         * go [previousManifestJson]; w przeciwnym razie jest wycinany.
         */
        fun mergeManifest(
            manifestJson: String,
            layerIds: Set<String>,
            previousManifestJson: String?,
        ): String {
            // Throws if the fetched manifest is not valid JSON, even though checksumsFrom
            // tolerates that. An unreadable previous manifest counts as absent.
            val manifest = JSONObject(manifestJson)
            val previous = previousManifestJson
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
            for (id in listOf("map", "poi", "routing")) {
                // Chosen layers keep the section from the new manifest. Others inherit the
                // previous section or are removed.
                if (id !in layerIds) {
                    val keptSection = previous?.optJSONObject(id)
                    if (keptSection != null) manifest.put(id, keptSection)
                    else manifest.remove(id)
                }
            }
            return manifest.toString()
        }
    }
}
