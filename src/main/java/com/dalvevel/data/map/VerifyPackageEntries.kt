/*
 * Checks a package's map and poi entries on disk and reports the outcome to the collecting flow.
 * Every listed entry must be a regular file. Entries that have a SHA-256 value are hashed in
 * chunks, with a progress event emitted after each chunk. The first missing file or checksum
 * mismatch emits Failed and stops; otherwise Finished is emitted.
 */
package com.dalvevel.data.map

import com.dalvevel.core.model.DataPackage
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.FlowCollector

/**
 * Iterujemy po `map`, `poi` i ponownie obliczamy sumy kontrolne plikow.
 * Jezeli brakuje pliku lub suma nie zgadza sie z manifestem, zwracamy blad.
 */
suspend fun FlowCollector<PackageOperation>.verifyPackageEntries(pkg: DataPackage) {
    val root = File(pkg.rootPath)
    val entries = listOfNotNull(pkg.manifest.map, pkg.manifest.poi)
    var totalBytes = 0L
    // The declared sizes of the entries that are present add up to the progress denominator.
    entries.forEach { totalBytes += it.size }
    var verifiedBytes = 0L
    for (entry in entries) {
        val file = File(root, entry.file)
        if (!file.isFile) {
            emit(PackageOperation.Failed("Brak pliku: ${entry.file}"))
            return
        }
        // An entry without a checksum is only checked for existence.
        if (entry.sha256 != null) {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(1 shl 20)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    verifiedBytes += read
                    emit(PackageOperation.Progress("Weryfikacja ${entry.file}", verifiedBytes, totalBytes))
                }
            }
            // The digest becomes lowercase hex, and the comparison below ignores case, so an
            // uppercase checksum in the manifest still matches.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(entry.sha256, ignoreCase = true)) {
                emit(PackageOperation.Failed("Suma SHA-256 pliku ${entry.file} niezgodna — pakiet uszkodzony"))
                return
            }
        }
    }
    emit(PackageOperation.Finished("Integralnosc potwierdzona"))
}
