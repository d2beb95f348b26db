/*
 * Drives the started app on the Zapisane tab as a user would, with the sample package installed
 * and history switched on before each test. Each step is an action found by its visible text,
 * followed by waitFor, which advances the main looper in 50 ms steps until the screen or the user
 * database reaches the expected state. openCard and closeCard wrap the search-and-card round trip
 * that both tests begin with. Vertical order is read from node bounds, and the database is checked
 * directly at the end.
 */
package com.dalvevel.app.ui

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalvevel.app.MainActivity
import com.dalvevel.testing.container
import com.dalvevel.testing.installSamplePackage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Zapisane tab in the started app on the sample package, after saving and searching as a user would. */
@RunWith(RobolectricTestRunner::class)
class SavedTabTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * A getter, so the database is read from the container at each use and not once when the test
     * instance is made.
     */
    private val db get() = container.userDatabase
    private val map get() = MapLibreMap.lastCreated!!

    @Before
    fun setUp() {
        installSamplePackage()
        // The settings store is one per process: history must be on for this test.
        runBlocking { container.appSettings.setHistoryEnabled(true) }
    }

    private fun tab(label: String) = compose.onNodeWithText(label, useUnmergedTree = true).performClick()
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll moves the paused main looper on by 50 ms, so delayed work can come due, such as
     * the 300 ms wait in SearchViewModel.onQueryChange. A condition that throws counts as not yet
     * met.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        looper.idleFor(Duration.ofMillis(50))
        runCatching(condition).getOrDefault(false)
    }
    /**
     * index picks among nodes with the same text. Scrolling is tried, but a node outside a
     * scrollable list simply skips it.
     */
    private fun tap(text: String, index: Int = 0) =
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Needs exactly one node with this text. A smaller top means higher on screen, and the order
     * checks rely on that.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** Finds [query] on the Szukaj tab and taps the hit [name], which opens its card. */
    private fun openCard(query: String, name: String) {
        tab("Szukaj")
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        waitFor { shown(name) }
        tap(name)
        waitFor { shown("Pokaż na mapie") }
    }

    /** „Pokaż na mapie” closes the card and focuses the map on the place. */
    private fun closeCard() {
        tap("Pokaż na mapie")
        waitFor { !shown("Pokaż na mapie") }
    }

    private fun mapShows(lat: Double, lon: Double) = waitFor {
        // The camera target must equal the coordinates exactly, and the pin marker must be on
        // screen as well.
        map.cameraPosition.target!!.let { it.latitude == lat && it.longitude == lon } && shown("📍")
    }

    @Test
    fun favouritesAreGroupedByFolderOpenTheirCardShowOnTheMapAndAreRemoved() {
        tab("Zapisane")
        waitFor { shown("Brak zapisanych miejsc.") }
        for ((query, name, folder) in listOf(
            Triple("apteka pod lwem", "Apteka pod Lwem", "Praca"),
            Triple("zielona", "Kawiarnia Zielona", "Ulubione"),
        )) {
            openCard(query, name)
            tap("Zapisz")
            // The folder is chosen by tapping its name right after Zapisz.
            tap(folder)
            waitFor { shown("Zapisano ✓") }
            closeCard()
        }
        tab("Zapisane")
        waitFor { shown("Praca  (1)") && shown("Ulubione  (1)") }
        // Each folder header with its count sits above its own entry, and Praca's group comes
        // before Ulubione's.
        assertTrue(top("Praca  (1)") < top("Apteka pod Lwem"))
        assertTrue(top("Apteka pod Lwem") < top("Ulubione  (1)"))
        assertTrue(top("Ulubione  (1)") < top("Kawiarnia Zielona"))
        tap("Apteka pod Lwem")
        waitFor { shown("Główna 12") && shown("Zapisano ✓") }
        closeCard()
        tab("Zapisane")
        waitFor { shown("Kawiarnia Zielona") }
        // Index 1 is the second button in screen order, the one in the Ulubione group beside
        // Kawiarnia Zielona.
        tap("Na mapie", index = 1)
        mapShows(52.2298, 21.0128)
        tab("Zapisane")
        waitFor { shown("Apteka pod Lwem") }
        tap("Usuń")
        // The first Usuń belongs to the Apteka entry, and its folder header disappears once that
        // folder is empty.
        waitFor { !shown("Praca  (1)") }
        tap("Usuń")
        waitFor { shown("Brak zapisanych miejsc.") }
        assertEquals(emptyList<Any>(), db.listFavorites())
    }

    @Test
    fun historyListsSearchesAndPlacesThatOpenShowRemoveAndClear() {
        openCard("apteka pod lwem", "Apteka pod Lwem")
        closeCard()
        tab("Zapisane")
        tap("Historia")
        // Newest first: the viewed place (with its position), then the search.
        waitFor { shown("Szukano: apteka pod lwem") && shown("Apteka pod Lwem") }
        assertTrue(top("Apteka pod Lwem") < top("Szukano: apteka pod lwem"))
        // Only the place entry has a Na mapie button; the search entry has none.
        assertEquals(1, compose.onAllNodesWithText("Na mapie").fetchSemanticsNodes().size)
        tap("Na mapie")
        // The map centres on the position stored with the place's history entry.
        mapShows(52.2302, 21.0110)
        tab("Zapisane")
        tap("Historia")
        waitFor { shown("Apteka pod Lwem") }
        tap("Apteka pod Lwem")
        waitFor { shown("Główna 12") }
        closeCard()
        tab("Zapisane")
        tap("Historia")
        // Reopening the card added a second place entry, so there are three rows. Newest first
        // puts the search last, at index 2.
        waitFor { compose.onAllNodesWithText("Usuń").fetchSemanticsNodes().size == 3 }
        tap("Usuń", index = 2)
        waitFor { !shown("Szukano:") }
        // Both remaining rows are the place views, which carry kind 1.
        assertEquals(listOf(1, 1), db.listHistory().map { it.kind })
        tap("Wyczyść")
        waitFor { shown("Brak wpisów.") }
        // Wyczyść empties the stored history, not only the list on screen.
        assertEquals(emptyList<Any>(), db.listHistory())
    }
}
