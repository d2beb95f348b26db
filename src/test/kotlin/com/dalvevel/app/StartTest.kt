package com.dalvevel.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.dalvevel.app.ui.WhereTab
import com.dalvevel.testing.screenshot
import com.dalvevel.testing.texts
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity through the app's own Application and AppContainer; each bottom tab is
 * opened by a click and the texts of its screen are printed (and drawn to target/screenshots/ with
 * -Drobolectric.graphicsMode=NATIVE on x86_64).
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun everyTabShowsItsScreen() {
        // A text that only the tab's own screen shows.
        val own = mapOf(
            WhereTab.MAP to "Brak zainstalowanych pakietów map",
            WhereTab.SEARCH to "Zaplanuj",
            WhereTab.SAVED to "Ulubione",
            WhereTab.DATA to "Importuj pakiet",
            WhereTab.SETTINGS to "Motyw",
        )
        for (tab in WhereTab.entries) {
            compose.onNodeWithText(tab.label, useUnmergedTree = true).performClick()
            compose.waitForIdle()
            compose.onNodeWithText(tab.label, useUnmergedTree = true).assertExists()
            val shown = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts()
            println("== ${tab.label}: ${shown.joinToString(" | ")}")
            screenshot(compose.activity, "tab-${tab.name.lowercase()}")?.let { println("screenshot: $it") }
            assertTrue("${tab.label}: $shown", shown.any { own.getValue(tab) in it })
        }
    }
}
