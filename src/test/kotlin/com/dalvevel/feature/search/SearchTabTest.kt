package com.dalvevel.feature.search

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.dalvevel.app.MainActivity
import com.dalvevel.app.ui.KIND_ROUTE
import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.testing.container
import com.dalvevel.testing.fixAt
import com.dalvevel.testing.installSamplePackage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Szukaj tab in the started app on the sample package (town Wierzbin). */
@RunWith(RobolectricTestRunner::class)
class SearchTabTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val looper = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        installSamplePackage()
        compose.onNodeWithText("Szukaj", useUnmergedTree = true).performClick()
    }

    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String): SemanticsNodeInteraction {
        compose.waitUntil(15_000) { looper.idleFor(Duration.ofMillis(50)); shown(text) }
        return compose.onNode(hasText(text))
    }
    private fun top(text: String) = compose.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.top


    @Test
    fun typingShowsRankedHitsNoResultsTextAndRecordsHistory() {
        type("hotel wierzbin")
        waitFor("Hotel Wierzbin")
        // The town itself (a place) ranks above the POIs that carry its name.
        assertTrue(top("Wierzbin") < top("Hotel Wierzbin"))
        compose.waitUntil(5_000) { container.userDatabase.listHistory().any { it.kind == 0 && it.text == "hotel wierzbin" } }

        // Typed letter by letter with short pauses, the word is searched and recorded once.
        for (n in 1..4) {
            type("lody".take(n))
            Thread.sleep(100)
            looper.idleFor(Duration.ofMillis(100))
        }
        waitFor("Lodziarnia Bambino")
        compose.waitUntil(5_000) { container.userDatabase.listHistory().any { it.text == "lody" } }
        assertTrue(container.userDatabase.listHistory().none { it.text in listOf("l", "lo", "lod") })

        type("qwerty")
        waitFor("Brak wyników dla „qwerty”")
        type("")
        compose.waitForIdle()
        assertTrue(!shown("Hotel Wierzbin") && !shown("Brak wyników dla „”"))

        // With history off a search leaves no row.
        runBlocking { container.appSettings.setHistoryEnabled(false) }
        try {
            compose.waitUntil(5_000) { !container.historyEnabled }
            type("zielona")
            waitFor("Kawiarnia Zielona")
            Thread.sleep(200)
            assertTrue(container.userDatabase.listHistory().none { it.text == "zielona" })
        } finally {
            runBlocking { container.appSettings.setHistoryEnabled(true) }
        }
    }

    @Test
    fun queryLanguageCategoryNearMeRadiusAndFolding() {
        // The fix is on the market square: Apteka pod Lwem ~206 m away, Apteka Dyżurna ~500 m.
        fixAt(GeoPoint(52.2300, 21.0140))
        type("apteka w pobliżu")
        waitFor("Apteka pod Lwem")
        waitFor("Apteka Dyżurna")
        assertFalse(shown("Kawiarnia Zielona"))

        type("apteka 300 m")
        compose.waitUntil(15_000) { !shown("Apteka Dyżurna") }
        assertTrue(shown("Apteka pod Lwem"))

        type("stacja paliw")
        waitFor("Stacja paliw Orlen")
        waitFor("Stacja paliw BP")
        assertFalse(shown("Apteka pod Lwem"))

        // Typed without Polish letters.
        type("babelek")
        waitFor("Myjnia Bąbelek")
    }

    @Test
    fun tappingAPlaceShowsItOnTheMapAndAPoiOpensItsCard() {
        type("lakowo")
        waitFor("Łąkowo").performClick()
        compose.onNode(hasText("Mapa")).assertIsSelected()
        waitFor("📍 Łąkowo")

        fixAt(GeoPoint(52.2300, 21.0140))
        // A route to the place; opened while its status message shows, the tab focuses its field.
        compose.onNode(hasText("Trasa tutaj")).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Trasa wyznaczona", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Szukaj")).performClick()
        compose.onNode(hasSetTextAction()).assertIsFocused()
        type("dyzurna")
        // The row shows the distance from the fix and the status from "24/7".
        val meters = GeoMath.haversineMeters(GeoPoint(52.2300, 21.0140), GeoPoint(52.2255, 21.0142))
        waitFor("Apteka  ·  ${GeoMath.formatDistance(meters)}  ·  Wierzbin")
        waitFor("Otwarte całą dobę")
        compose.onNode(hasText("Apteka Dyżurna")).performClick()
        waitFor("+48 22 100 20 31")
    }

    // The planner stands above the hits: a tall phone leaves them room on screen.
    @Config(qualifiers = "w400dp-h900dp")
    @Test
    fun plannerPicksPointsSwapsClearsAndPlansARoute() {
        compose.onNode(hasText("Zaplanuj")).performClick()
        type("roma")
        waitFor("Pizzeria Roma").performClick()
        compose.onNode(hasText("DOKĄD") and hasText("Pizzeria Roma")).assertExists()
        // No fix and no SKĄD: the planner asks for a start.
        compose.onNode(hasText("Zaplanuj trasę") and hasClickAction()).performClick()
        waitFor("Brak pozycji GPS — wskaż punkt startu")

        type("smakosz")
        waitFor("Bar Mleczny Smakosz").performClick()
        compose.onNode(hasText("SKĄD") and hasText("Bar Mleczny Smakosz")).assertExists()
        compose.onNode(hasText("Zamień")).performClick()
        compose.onNode(hasText("SKĄD") and hasText("Pizzeria Roma")).assertExists()
        compose.onNode(hasText("DOKĄD") and hasText("Bar Mleczny Smakosz")).assertExists()
        compose.onAllNodes(hasText("Wyczyść"))[0].performClick()
        compose.onNode(hasText("SKĄD") and hasText("moja pozycja")).performClick()

        type("roma")
        waitFor("Pizzeria Roma").performClick()
        compose.onNode(hasText("SKĄD") and hasText("Pizzeria Roma")).assertExists()
        compose.onNode(hasText("Pieszo")).performClick()
        compose.onNode(hasText("Zaplanuj trasę") and hasClickAction()).performClick()
        // The route is computed and the map opens with it.
        compose.waitUntil(15_000) { !shown("SKĄD") }
        compose.onNode(hasText("Mapa")).assertIsSelected()
        waitFor("Symulacja")
        // The planned route is in the history.
        assertTrue(container.userDatabase.listHistory().any { it.kind == KIND_ROUTE && it.name == "Bar Mleczny Smakosz" })
    }
}
