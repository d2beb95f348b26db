package com.dalvevel.data.map

import android.content.Context
import java.io.File

/**
 * Układ folderów danych W.H.E.R.E: data/, user/ (z user.db), cache/ i logs/
 * w katalogu Where w prywatnej pamięci aplikacji (zewnętrznej, a gdy jest
 * niedostępna — wewnętrznej).
 */
class WherePaths(context: Context) {

    /**
     * Fixed at construction; falls back to internal storage when external storage is unavailable.
     */
    val root: File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "Where")

    /**
     * These getters never create the folder; call ensureCreated first.
     */
    val data: File get() = File(root, "data")
    val user: File get() = File(root, "user")
    val cache: File get() = File(root, "cache")
    val logs: File get() = File(root, "logs")

    val userDatabase: File get() = File(user, "user.db")

    /** Tworzy podstawowy layout katalogów, jeśli go jeszcze nie ma. */
    fun ensureCreated() {
        listOf(data, user, cache, logs).forEach { it.mkdirs() }
    }

    /** Wolne miejsce na partycji, na której leżą dane W.H.E.R.E (bajty). */
    fun freeSpaceBytes(): Long {
        // Created first because usableSpace reports 0 for a path that does not exist.
        root.mkdirs()
        return root.usableSpace
    }
}
