package com.dalvevel.data.map

import android.content.Context
import android.content.res.AssetManager
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.dalvevel.core.model.DataManifest
import com.dalvevel.core.model.DataPackage
import com.dalvevel.core.model.PackageStatus
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Pakiety danych mapowych w katalogu danych aplikacji. Jeden pakiet = jeden region.
 * Pakiety powstają przez import katalogu wskazanego przez użytkownika
 * (ACTION_OPEN_DOCUMENT_TREE) lub przez instalację z aplikacji-paczki.
 *
 * Import jest atomowy: pakiet kopiowany do katalogu tymczasowego, dopiero po kompletnej
 * weryfikacji podmieniany (stara wersja zachowana do czasu sukcesu nowej).
 */
class DataPackageManager(
    private val context: Context,
    private val paths: WherePaths = WherePaths(context),
) {

    private val _packages = MutableStateFlow<List<DataPackage>>(emptyList())
    val packages: StateFlow<List<DataPackage>> = _packages.asStateFlow()

    /** Skanuje katalog danych i przebudowuje stan. Wywoływane m.in. po imporcie. */
    suspend fun refresh(): List<DataPackage> = withContext(Dispatchers.IO) {
        paths.ensureCreated()
        // listFiles returns null when the data directory cannot be read, and that gives an empty
        // list. Results are ordered by region. Staging and backup directories that an interrupted
        // import or download left behind are no packages.
        val found = paths.data.listFiles { f -> f.isDirectory && f.extension !in listOf("importing", "downloading", "old") }
            ?.mapNotNull { dir -> readPackage(dir) }
            ?.sortedBy { it.manifest.region }
            ?: emptyList()
        _packages.value = found
        found
    }

    private fun readPackage(dir: File): DataPackage? {
        val manifestFile = File(dir, "manifest.json")
        if (!manifestFile.isFile) return null // katalog bez manifestu to nie pakiet

        return when (val result = ManifestParser.parse(manifestFile.readText())) {
            is ManifestParseResult.Invalid -> DataPackage(
                rootPath = dir.absolutePath,
                manifest = DataManifest("WHERE_DATA", -1, dir.name, null, null, null, null, null),
                status = PackageStatus.CORRUPTED,
                totalSize = 0L,
            )
            is ManifestParseResult.Success -> {
                val m = result.manifest
                val status = when {
                    // Only schema version 1 or lower is accepted. Newer packages stay listed but
                    // are marked incompatible rather than dropped.
                    m.schemaVersion > 1 -> PackageStatus.INCOMPATIBLE_SCHEMA
                    !filesPresent(dir, m) -> PackageStatus.MISSING_FILES
                    else -> PackageStatus.READY
                }
                DataPackage(
                    rootPath = dir.absolutePath,
                    manifest = m,
                    status = status,
                    totalSize = listOfNotNull(m.map?.size, m.poi?.size).sum(),
                )
            }
        }
    }

    /** Czy wszystkie pliki zadeklarowane w manifeście istnieją. */
    private fun filesPresent(dir: File, m: DataManifest): Boolean {
        val map = m.map?.let { File(dir, it.file).isFile } ?: true
        val poi = m.poi?.let { File(dir, it.file).isFile } ?: true
        val routing = m.routing?.let { File(dir, it.directory).isDirectory } ?: true
        // Absent map, poi or routing entries count as satisfied, but a manifest declaring none of
        // them is treated as missing files.
        val any = m.map != null || m.poi != null || m.routing != null
        return any && map && poi && routing
    }

    /** Czy katalogi regionu (docelowy, staging, backup) są bezpośrednimi podkatalogami katalogu danych. */
    private fun regionDirsInsideData(region: String): Boolean {
        val base = paths.data.canonicalFile
        // Directory names are always the lowercased region, so "PL" and "pl" share one directory
        // and one import replaces the other.
        val name = region.lowercase()
        // A region name passes only if it is a single name. For example, "pl" resolves to data/pl,
        // whose parent is the data directory. "../pl" or "a/pl" resolve elsewhere and are
        // rejected.
        return listOf(name, "$name.importing", "$name.old").all { n ->
            File(paths.data, n).canonicalFile.parentFile == base
        }
    }

    /** Wolne miejsce na partycji katalogu danych (do walidacji importu). */
    fun freeSpaceBytes(): Long = paths.freeSpaceBytes()

    /**
     * Importuje pakiet z katalogu wskazanego przez użytkownika.
     * Emituje postęp kopiowania i wynik końcowy. [treeUri] pochodzi z ACTION_OPEN_DOCUMENT_TREE.
     */
    fun importPackage(treeUri: Uri): Flow<PackageOperation> = flow {
        paths.ensureCreated()
        val tree = DocumentFile.fromTreeUri(context, treeUri)
        if (tree == null) { emit(PackageOperation.Failed("Nie mozna otworzyc wskazanego katalogu")); return@flow }

        // 1) Odczyt i parsowanie manifestu z drzewa dokumentow.
        val manifestDoc = tree.findFile("manifest.json")
        if (manifestDoc == null) { emit(PackageOperation.Failed("Wskazany katalog nie zawiera manifest.json")); return@flow }
        val manifestText = context.contentResolver.openInputStream(manifestDoc.uri)
            ?.bufferedReader()?.use { it.readText() }
        if (manifestText == null) { emit(PackageOperation.Failed("Nie mozna odczytac manifest.json")); return@flow }

        val manifest = when (val r = ManifestParser.parse(manifestText)) {
            is ManifestParseResult.Invalid -> { emit(PackageOperation.Failed("Niepoprawny manifest: ${r.reason}")); return@flow }
            is ManifestParseResult.Success -> r.manifest
        }
        if (manifest.schemaVersion > 1) {
            emit(PackageOperation.Failed("Pakiet wymaga nowszej wersji aplikacji (schemaVersion=${manifest.schemaVersion})"))
            return@flow
        }

        // 2) Szacunek miejsca i rezerwa bezpieczenstwa.
        val totalBytes = totalTreeSize(tree)
        // The package size plus the 500 MiB margin must be free. For example, a 300 MiB package
        // needs at least 800 MiB free. The message uses integer division, so 1.9 MiB is shown as 1
        // MB.
        if (paths.freeSpaceBytes() < SAFETY_MARGIN_BYTES + totalBytes) {
            emit(PackageOperation.Failed("Za malo miejsca: potrzeba ${totalBytes / MB} MB, wolne ${paths.freeSpaceBytes() / MB} MB"))
            return@flow
        }

        // 3) Kopiowanie do katalogu staging (<region>.importing) z postepem.
        val target = File(paths.data, manifest.region.lowercase())
        val staging = File(paths.data, "${manifest.region.lowercase()}.importing")
        // This check must run before the deleteRecursively and rename calls below. A region such
        // as "../x" or "a/b" resolves outside the data directory, and every path built from it
        // would then point outside.
        if (!regionDirsInsideData(manifest.region)) {
            emit(PackageOperation.Failed("Niepoprawna nazwa regionu w manifescie: ${manifest.region}"))
            return@flow
        }
        staging.deleteRecursively()
        staging.mkdirs()
        var copied = 0L
        try {
            // The callback is a suspend lambda running inside the flow body, so it may emit.
            // Progress is emitted once per read, which is at most 1 MiB.
            copyTree(tree, staging) { bytes ->
                copied += bytes
                emit(PackageOperation.Progress(
                    step = "Kopiowanie pakietu",
                    bytesDone = copied,
                    bytesTotal = totalBytes,
                ))
            }
        } catch (e: Exception) {
            staging.deleteRecursively()
            emit(PackageOperation.Failed("Import przerwany: ${e.message ?: "blad kopiowania"}"))
            return@flow
        }

        // 4) Weryfikacja kompletnosci skopiowanej kopii.
        if (!filesPresent(staging, manifest)) {
            staging.deleteRecursively()
            emit(PackageOperation.Failed("Skopiowany pakiet jest niekompletny — import odrzucony"))
            return@flow
        }

        // 5) Atomowa podmiana (stara wersja zachowana do tego momentu).
        val backup = File(paths.data, "${manifest.region.lowercase()}.old")
        // This clears any .old directory left by an earlier interrupted run so the target can be
        // moved to that name.
        backup.deleteRecursively()
        if (target.exists() && !target.renameTo(backup)) {
            staging.deleteRecursively()
            emit(PackageOperation.Failed("Nie mozna odstawic poprzedniego pakietu"))
            return@flow
        }
        if (!staging.renameTo(target)) {
            // The return value is ignored. When no previous target existed there is no backup, and
            // this rename simply does nothing.
            backup.renameTo(target) // przywroc stara wersje
            staging.deleteRecursively()
            emit(PackageOperation.Failed("Nie mozna aktywowac nowego pakietu"))
            return@flow
        }
        // The old version is removed only after the new one is in place under the target name.
        backup.deleteRecursively()

        // The StateFlow is refreshed before Finished is emitted, so collectors already see the new
        // package.
        refresh()
        emit(PackageOperation.Finished("Zaimportowano pakiet ${manifest.region}"))
    }.flowOn(Dispatchers.IO)

    /**
     * Instaluje pakiet danych płynący z zainstalowanej aplikacji-paczki
     * (DataPackDiscovery): kopiuje katalog where-data/ z assets paczki do
     * katalogu danych regionu tym samym mechanizmem staging+backup co importPackage;
     * po sukcesie paczka-aplikacja jest gotowa do odinstalowania.
     */
    fun installFromDataPack(pack: DataPackDiscovery.InstalledDataPack): Flow<PackageOperation> = flow {
        paths.ensureCreated()

        // 1) Dostep do assets paczki przez createPackageContext.
        val packContext = try {
            // Flags 0 give access to the package's resources and assets only. This throws when the
            // package is no longer installed.
            context.createPackageContext(pack.packageName, 0)
        } catch (e: Exception) {
            emit(PackageOperation.Failed("Nie mozna otworzyc paczki ${pack.label}")); return@flow
        }
        val assets = packContext.assets
        // Asset paths are relative to the APK's assets root and are joined with "/" below.
        val root = DataPackDiscovery.ASSETS_ROOT

        // 2) Manifest paczki = zrodlo prawdy o regionie i schemacie.
        val manifestText = try {
            assets.open("$root/manifest.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            emit(PackageOperation.Failed("Paczka ${pack.label} nie zawiera manifest.json")); return@flow
        }
        val manifest = when (val r = ManifestParser.parse(manifestText)) {
            is ManifestParseResult.Invalid -> { emit(PackageOperation.Failed("Niepoprawny manifest paczki: ${r.reason}")); return@flow }
            is ManifestParseResult.Success -> r.manifest
        }
        if (manifest.schemaVersion > 1) {
            emit(PackageOperation.Failed("Paczka wymaga nowszej wersji aplikacji (schemaVersion=${manifest.schemaVersion})"))
            return@flow
        }

        // 3) Szacunek miejsca (sizeBytes paczki, fallback: policzenie drzewa).
        val totalBytes = pack.sizeBytes.takeIf { it > 0 } ?: DataPackDiscovery.assetTreeSize(assets, root)
        if (paths.freeSpaceBytes() < SAFETY_MARGIN_BYTES + totalBytes) {
            emit(PackageOperation.Failed("Za malo miejsca: potrzeba ${totalBytes / MB} MB, wolne ${paths.freeSpaceBytes() / MB} MB"))
            return@flow
        }

        // 4) Kopiowanie assets -> staging (<region>.importing) z postepem.
        val target = File(paths.data, manifest.region.lowercase())
        val staging = File(paths.data, "${manifest.region.lowercase()}.importing")
        if (!regionDirsInsideData(manifest.region)) {
            emit(PackageOperation.Failed("Niepoprawna nazwa regionu w manifescie paczki: ${manifest.region}"))
            return@flow
        }
        staging.deleteRecursively()
        staging.mkdirs()
        var copied = 0L
        try {
            copyAssetTree(assets, root, staging) { bytes ->
                copied += bytes
                emit(PackageOperation.Progress(
                    step = "Instalowanie danych ${manifest.region}",
                    bytesDone = copied,
                    bytesTotal = totalBytes,
                ))
            }
        } catch (e: Exception) {
            staging.deleteRecursively()
            emit(PackageOperation.Failed("Instalacja przerwana: ${e.message ?: "blad kopiowania"}"))
            return@flow
        }

        // 5) Weryfikacja kompletnosci skopiowanej kopii.
        if (!filesPresent(staging, manifest)) {
            staging.deleteRecursively()
            emit(PackageOperation.Failed("Paczka jest niekompletna — instalacja odrzucona"))
            return@flow
        }

        // 6) Atomowa podmiana (identyczny mechanizm jak importPackage).
        val backup = File(paths.data, "${manifest.region.lowercase()}.old")
        backup.deleteRecursively()
        if (target.exists() && !target.renameTo(backup)) {
            staging.deleteRecursively()
            emit(PackageOperation.Failed("Nie mozna odstawic poprzedniego pakietu"))
            return@flow
        }
        if (!staging.renameTo(target)) {
            backup.renameTo(target)
            staging.deleteRecursively()
            emit(PackageOperation.Failed("Nie mozna aktywowac nowego pakietu"))
            return@flow
        }
        backup.deleteRecursively()

        refresh()
        emit(PackageOperation.Finished("Zainstalowano dane ${manifest.region}. Aplikacje-paczke mozna teraz odinstalowac."))
    }.flowOn(Dispatchers.IO)

    /** Rekurencyjne kopiowanie katalogu assets na pliki (atomy = pliki). */
    private suspend fun copyAssetTree(
        assets: AssetManager,
        path: String,
        target: File,
        onBytes: suspend (Long) -> Unit,
    ) {
        val children = assets.list(path) ?: emptyArray()
        if (children.isEmpty()) {
            // List zwraca puste dla pliku i pustego katalogu — rozstrzygamy odczytem.
            assets.open(path).use { input ->
                target.outputStream().use { output ->
                    val buf = ByteArray(1 shl 20)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        onBytes(n.toLong())
                    }
                }
            }
        } else {
            target.mkdirs()
            children.forEach { child ->
                copyAssetTree(assets, "$path/$child", File(target, child), onBytes)
            }
        }
    }

    /**
     * Usuń pakiet (katalog pakietu) rekurencyjnie.
     * Zwraca false przy błędzie usuwania.
     */
    suspend fun deletePackage(pkg: DataPackage): Boolean = withContext(Dispatchers.IO) {
        val dir = File(pkg.rootPath)
        // Because of the && short-circuit, refresh runs only when deleteRecursively returned true.
        // The result is true only if the directory is also gone afterwards.
        dir.deleteRecursively() && !dir.exists().also { refresh() }
    }

    /** Ponowna weryfikacja: checksumy SHA-256 plików z manifestu.
     *
     * Dla pakietu bez sum kontrolnych emituje Failed z wyjaśnieniem. */
    fun verifyPackage(pkg: DataPackage): Flow<PackageOperation> = flow {
        val dir = File(pkg.rootPath)
        val m = pkg.manifest
        val checks = listOfNotNull(
            m.map?.let { Triple("Mapa", File(dir, it.file), it.sha256) },
            m.poi?.let { Triple("POI", File(dir, it.file), it.sha256) },
        )
        // When no map or poi entry carries a sha256, nothing is hashed and only Failed is emitted.
        // Routing is never checksummed.
        if (checks.none { it.third != null }) {
            emit(PackageOperation.Failed(
                "Pakiet bez sum kontrolnych (dane z paczki aplikacyjnej) — weryfikacja pominięta."))
            return@flow
        }
        checks.forEachIndexed { index, (label, file, expected) ->
            if (expected == null) return@forEachIndexed
            // The first failure, a missing file or a wrong sum, ends the flow, so Finished never
            // follows it.
            if (!file.isFile) {
                emit(PackageOperation.Failed("Brak pliku: $label"))
                return@flow
            }
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(1 shl 16)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            // Lowercase hex, two digits per byte. The comparison ignores case, so uppercase
            // digests in the manifest also match.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(expected, ignoreCase = true)) {
                emit(PackageOperation.Failed("Niezgodna suma kontrolna: $label"))
                return@flow
            }
            emit(PackageOperation.Progress("Weryfikacja $label OK", index + 1L, checks.size.toLong()))
        }
        emit(PackageOperation.Finished("Weryfikacja pakietu ${m.region} zakończona"))
    }.flowOn(Dispatchers.IO)

    /**
     * Only files contribute their length, and a directory is the sum of its children.
     */
    private fun totalTreeSize(doc: DocumentFile): Long =
        if (doc.isDirectory) doc.listFiles().sumOf { totalTreeSize(it) } else doc.length()

    private suspend fun copyTree(
        source: DocumentFile,
        target: File,
        onBytes: suspend (Long) -> Unit,
    ) {
        source.listFiles().forEach { child ->
            val name = child.name ?: return@forEach
            if (child.isDirectory) {
                val dir = File(target, name)
                dir.mkdirs()
                copyTree(child, dir, onBytes)
            } else {
                val outFile = File(target, name)
                val input = context.contentResolver.openInputStream(child.uri)
                    ?: throw IllegalStateException("Nie mozna odczytac pliku $name")
                input.use { ins ->
                    outFile.outputStream().use { out ->
                        val buf = ByteArray(1 shl 20) // 1 MiB blok kopiowania
                        while (true) {
                            val n = ins.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            onBytes(n.toLong())
                        }
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Binary megabyte, 1,048,576 bytes. The margin is therefore 524,288,000 bytes.
         */
        const val MB = 1024L * 1024L
        /** Rezerwa bezpieczenstwa wolnego miejsca przy imporcie. */
        const val SAFETY_MARGIN_BYTES = 500L * MB
    }
}
