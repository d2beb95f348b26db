/*
 * Runs UserDatabase against a file in a fresh temporary directory. Rows are added with explicit
 * now times, so their newest-first order is fixed, and the last test writes through a closed
 * handle.
 */
package com.dalvevel.core.database

import com.dalvevel.app.ui.KIND_PLACE
import com.dalvevel.app.ui.KIND_SEARCH
import com.dalvevel.core.model.GeoPoint
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** user.db in a real SQLite file through the bundled driver: favourites and history rows. */
@RunWith(RobolectricTestRunner::class)
class UserDatabaseTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own directory and an empty
     * file.
     */
    private val file = File(Files.createTempDirectory("userdb").toFile(), "user.db")

    @Test
    fun favoritesAreSavedListedNewestFirstAndRemoved() {
        UserDatabase.open(file.path).use { db ->
            val apteka = db.addFavorite(7L, "Apteka", GeoPoint(52.23, 21.01), now = 1_000)
            val own = db.addFavorite(null, "Punkt", GeoPoint(52.22, 21.02), folder = "Praca", note = "parking", now = 2_000)
            // The row saved at 2,000 comes before the one saved at 1,000.
            assertEquals(listOf(own, apteka), db.listFavorites().map { it.id })
            assertEquals(FavoriteRow(own, null, "Punkt", GeoPoint(52.22, 21.02), "Praca", "parking", 2_000), db.listFavorites()[0])
            // A favourite added without a folder lands in Ulubione.
            assertEquals("Ulubione", db.listFavorites()[1].folder)
            assertEquals(apteka, db.favoriteIdForPoi(7L))
            db.removeFavorite(apteka)
            // Removing the favourite also ends its lookup by POI id.
            assertNull(db.favoriteIdForPoi(7L))
        }
        // The rows are in the file: opening it again keeps them (the schema is created only once).
        UserDatabase.open(file.path).use { db -> assertEquals(listOf("Punkt"), db.listFavorites().map { it.name }) }
    }

    @Test
    fun historyRowsAreListedRemovedAndCleared() {
        UserDatabase.open(file.path).use { db ->
            db.addHistory(KIND_SEARCH, "apteka", null, null, null, now = 1_000)
            db.addHistory(KIND_PLACE, null, 7L, "Apteka", GeoPoint(52.23, 21.01), now = 2_000)
            db.addHistory(KIND_SEARCH, "kawa", null, null, null, now = 3_000)
            val rows = db.listHistory()
            // Rows come newest first by now: 3,000, then 2,000, then 1,000. The place row has no
            // text.
            assertEquals(listOf("kawa", null, "apteka"), rows.map { it.text })
            assertEquals(HistoryRow(rows[1].id, KIND_PLACE, null, 7L, "Apteka", GeoPoint(52.23, 21.01), 2_000), rows[1])
            // A search row stored with a null position reads back as null.
            assertNull(rows[0].position)
            assertEquals(2, db.listHistory(limit = 2).size)
            db.removeHistoryEntry(rows[0].id)
            // Removing kawa leaves the place row and the apteka search, whose name is null.
            assertEquals(listOf("Apteka", null), db.listHistory().map { it.name })
            db.clearHistory()
            assertEquals(emptyList<HistoryRow>(), db.listHistory())
        }
    }

    @Test
    fun aFailedWriteReturnsMinusOneAndMarksTheDatabaseReadOnly() {
        val db = UserDatabase.open(file.path)
        db.close()
        // The write through a closed handle fails: the call returns -1 instead of throwing, and
        // writable turns false.
        assertEquals(-1L, db.addFavorite(1L, "X", GeoPoint(52.0, 21.0)))
        assertFalse(db.writable)
    }
}
