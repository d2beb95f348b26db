/*
 * Runs UI tests on MainActivity over the sample package. Each test opens a place card by searching
 * on the Szukaj tab and tapping a hit, then checks the card's text and what its buttons do: the
 * tab they leave selected, the favorites and history rows in the user database, and the intents
 * they start. The helpers poll, idling the main looper between checks, because search, database
 * writes and routing finish after the tap. fixAt sets the position the card measures distance from
 * and routes from.
 */
package com.dalvevel.feature.place

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.dalvevel.app.MainActivity
import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.testing.container
import com.dalvevel.testing.fixAt
import com.dalvevel.testing.installSamplePackage
import com.dalvevel.testing.whereApp
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The place card sheet, opened from a Szukaj hit in the started app on the sample package. */
@RunWith(RobolectricTestRunner::class)
class PlaceCardTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The market square, used as the fix.
     */
    private val square = GeoPoint(52.2300, 21.0140)

    @Before
    fun setUp() {
        installSamplePackage()
    }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String): SemanticsNodeInteraction {
        // Idles the looper 50 ms on each check so posted work moves on while Compose waits, for at
        // most 15 s.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); shown(text) }
        return compose.onNode(hasText(text))
    }
    /**
     * Scrolls first so buttons lower in the sheet can be clicked.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()


    /** Finds [query] on the Szukaj tab and taps the hit [name], which opens its card. */
    private fun openCard(query: String, name: String) {
        // Matches the tab's label in the unmerged tree.
        compose.onNodeWithText("Szukaj", useUnmergedTree = true).performClick()
        // Replaces any query left from an earlier card.
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        waitFor(name).performClick()
        // This button is on the card, so its appearance marks the card as open.
        compose.waitUntil(15_000) { shown("Pokaż na mapie") }
    }

    @Test
    fun cardShowsDetailsAndWritesHistory() {
        fixAt(square)
        openCard("hotel wierzbin", "Hotel Wierzbin")
        // The distance line is built from the fix and this point with the same GeoMath functions.
        val hotel = GeoPoint(52.2318, 21.0150)
        for (text in listOf(
            "Hotel", "★★★", GeoMath.formatDistance(GeoMath.haversineMeters(square, hotel)),
            "Kolejowa 11, 05-077 Wierzbin", "+48 22 100 20 36", "https://hotel-wierzbin.example.pl",
            "recepcja@hotel-wierzbin.example.pl", "Dostępne dla wózków", "Tak",
        )) waitFor(text)
        // Opening the hotel writes a history row with kind 1 and its POI id 11.
        compose.waitUntil(5_000) { container.userDatabase.listHistory().any { it.kind == 1 && it.poiId == 11L } }
        // Closes the card before the next search.
        tap("Pokaż na mapie")

        openCard("muzeum regionalne", "Muzeum Regionalne")
        for (text in listOf("Tu-Su 10:00-17:00", "Płatne", "Zbiory historii miasta i okolic.", "Częściowo dostępne dla wózków")) {
            waitFor(text)
        }
        // The status depends on the current time, so any of the three lines passes.
        assertTrue(shown("Otwarte do 17:00") || shown("Zamknięte — otwarcie o 10:00") || shown("Zamknięte"))
        tap("Pokaż na mapie")

        // A saved place whose POI is gone from the package.
        container.userDatabase.addFavorite(999, "Zaginione miejsce", square)
        compose.onNodeWithText("Zapisane", useUnmergedTree = true).performClick()
        waitFor("Zaginione miejsce").performClick()
        waitFor("Nie znaleziono obiektu w bazie danych.")
    }

    @Test
    fun routeFromTheFixOpensTheMapOrSaysWhy() {
        openCard("zielona", "Kawiarnia Zielona")
        // No fix: "Trasa" cannot be asked for.
        compose.onNode(hasText("Trasa")).assertIsNotEnabled()
        tap("Pokaż na mapie")

        fixAt(square)
        openCard("zielona", "Kawiarnia Zielona")
        tap("Pieszo")
        tap("Trasa")
        // A route closes the card and selects the Mapa tab.
        compose.waitUntil(15_000) { !shown("Pokaż na mapie") }
        compose.onNode(hasText("Mapa")).assertIsSelected()

        // A fix far from every road: the card says why there is no route.
        fixAt(GeoPoint(50.06, 19.94))
        openCard("zielona", "Kawiarnia Zielona")
        tap("Trasa")
        compose.waitUntil(15_000) { shown("Nie znaleziono trasy", substring = true) }
    }

    @Test
    fun saveToAFolderRemoveAndAFailedSave() {
        openCard("zielona", "Kawiarnia Zielona")
        tap("Zapisz")
        compose.onNode(hasText("Własna nazwa folderu")).performTextInput("  Wakacje ")
        compose.onNode(hasText("Potwierdź")).performClick()
        waitFor("Zapisano ✓")
        // The folder name is trimmed, and the favorite belongs to POI 8.
        assertEquals(listOf(8L to "Wakacje"), container.userDatabase.listFavorites().map { it.poiId to it.folder })
        // Tapping the saved button again removes the favorite.
        tap("Zapisano ✓")
        waitFor("Zapisz")
        compose.waitUntil(5_000) { container.userDatabase.listFavorites().isEmpty() }

        // Another connection holds the write lock, so addFavorite fails (-1): the card must not say saved.
        val blocker = BundledSQLiteDriver().open(container.paths.userDatabase.absolutePath)
        try {
            // Holds the write lock until the rollback, so the app's save cannot write.
            blocker.execSQL("BEGIN EXCLUSIVE")
            tap("Zapisz")
            compose.onNode(hasText("Ulubione")).performClick()
            // The database reports it cannot write once the save has failed.
            compose.waitUntil(5_000) { !container.userDatabase.writable }
            compose.waitForIdle()
            assertTrue(shown("Zapisz") && !shown("Zapisano ✓"))
        } finally {
            // Runs in finally so the lock is released even when an assertion fails.
            blocker.execSQL("ROLLBACK")
            blocker.close()
        }
    }

    @Test
    fun showOnMapClosesTheCardAndPinsThePlace() {
        openCard("zielona", "Kawiarnia Zielona")
        tap("Pokaż na mapie")
        compose.waitUntil(5_000) { !shown("Pokaż na mapie") }
        compose.onNode(hasText("Mapa")).assertIsSelected()
        // The pinned place's label on the map.
        waitFor("📍 Kawiarnia Zielona")
    }

    @Test
    fun callWebsiteAndShareStartTheirIntents() {
        val saved = Locale.getDefault()
        // Fixed so the shared coordinates always format the same way; restored in finally.
        Locale.setDefault(Locale.forLanguageTag("pl-PL"))
        try {
            openCard("hotel wierzbin", "Hotel Wierzbin")
            val app = shadowOf(whereApp)
            tap("Zadzwoń")
            // Each read takes the next intent started by the app.
            app.nextStartedActivity.let {
                assertEquals(Intent.ACTION_DIAL, it.action)
                assertEquals("tel:+48 22 100 20 36", it.data.toString())
            }
            tap("Strona")
            app.nextStartedActivity.let {
                assertEquals(Intent.ACTION_VIEW, it.action)
                assertEquals("https://hotel-wierzbin.example.pl", it.data.toString())
            }
            tap("Udostępnij")
            // Sharing starts a chooser that wraps the SEND intent in EXTRA_INTENT.
            val send = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            // The text holds the name, the coordinates to six decimals, and a geo: URI.
            assertEquals("Hotel Wierzbin\n52.231800, 21.015000\ngeo:52.231800,21.015000", send.getStringExtra(Intent.EXTRA_TEXT))
        } finally {
            Locale.setDefault(saved)
        }
    }
}
