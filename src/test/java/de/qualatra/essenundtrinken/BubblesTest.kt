/*
 * Drives the bubble screen that opens after a search. launchApp boots MainActivity, the search
 * field takes focus, a text is set and onSearchClicked submits it. The test then waits for the
 * bubbles fragment to resume and for its layout to fill from background work. Tapping a bubble
 * rewrites the search text and changes which bubbles are offered and selected. The show-recipes
 * button then switches to the results list, which is in random mode when nothing is selected. A
 * separate case checks the same toggling on TestActivity's single bubble.
 */
package de.qualatra.essenundtrinken

import android.widget.Button
import android.widget.EditText
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.activities.TestActivity
import de.qualatra.essenundtrinken.components.BubbleViewLayout
import de.qualatra.essenundtrinken.fragments.RecipesListFragment
import de.qualatra.essenundtrinken.launchApp
import de.qualatra.essenundtrinken.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BubblesTest {
    /**
     * Collects the identifiers as a set, so the checks ignore the order in which the bubbles are
     * laid out.
     */
    private fun names(layout: BubbleViewLayout) = layout.bubbles.map { it.identifier }.toSet()
    /**
     * Lists the identifiers of bubbles whose main layout is selected, in layout order. view!!
     * requires every bubble to have been given its view.
     */
    private fun selected(layout: BubbleViewLayout) = layout.bubbles.filter { it.view!!.mainLayout.isSelected }.map { it.identifier }

    @Test
    fun bubblesFollowTheTokensAndTappingOneAddsOrRemovesIt() {
        val main = launchApp()
        // Focusing the input first opens the search screen, as SearchBarTest shows, so the submit
        // below runs from there.
        main.findViewById<EditText>(R.id.search_input).requestFocus()
        main.searchBar.searchText = "Kartoffeln"
        main.onSearchClicked()
        runUntil { main.fragmentBubbles.isResumed }
        val layout = main.fragmentBubbles.bubbleView
        // Bubbles arrive asynchronously. The test waits for a related bubble, not the typed token,
        // so the related set has loaded too.
        runUntil { "Sahne" in names(layout) }
        assertEquals(setOf("Kartoffeln", "Zwiebeln", "Sahne", "Butter", "Gemüsebrühe", "Majoran", "Knoblauch", "Käse", "Eier", "Salz"), names(layout))
        // Only the typed token starts out selected; the other nine are offered unselected.
        assertEquals(listOf("Kartoffeln"), selected(layout))
        val button = main.fragmentBubbles.view!!.findViewById<Button>(R.id.show_recipes_button)
        assertEquals("Rezepte zeigen", button.text.toString())

        // Tapping an unselected bubble appends its name after the " + " separator, as the next
        // assertion shows.
        layout.bubbles.first { it.identifier == "Sahne" }.view!!.mainLayout.performClick()
        assertEquals("Kartoffeln + Sahne", main.searchBar.searchText)
        // The two-token search offers two bubbles fewer. The test waits for Eier to disappear,
        // which marks the end of that reload.
        runUntil { "Eier" !in names(layout) }
        assertEquals(setOf("Kartoffeln", "Zwiebeln", "Sahne", "Butter", "Gemüsebrühe", "Majoran", "Knoblauch", "Käse"), names(layout))
        assertEquals(setOf("Kartoffeln", "Sahne"), selected(layout).toSet())

        // Tapping a selected bubble removes its token from the text, which leaves only Sahne.
        layout.bubbles.first { it.identifier == "Kartoffeln" }.view!!.mainLayout.performClick()
        assertEquals("Sahne", main.searchBar.searchText)
        button.performClick()
        assertTrue(main.currentFragment is RecipesListFragment)
    }

    @Test
    fun withNothingChosenTheButtonShowsRandomRecipes() {
        val main = launchApp()
        main.findViewById<EditText>(R.id.search_input).requestFocus()
        // No text is set here, so the search is submitted empty.
        main.onSearchClicked()
        runUntil { main.fragmentBubbles.isResumed }
        val button = main.fragmentBubbles.view!!.findViewById<Button>(R.id.show_recipes_button)
        runUntil { main.fragmentBubbles.bubbleView.bubbles.isNotEmpty() }
        // With an empty search, bubbles are still offered but none is selected.
        assertTrue(main.fragmentBubbles.bubbleView.bubbles.none { it.view!!.mainLayout.isSelected })
        button.performClick()
        assertTrue(main.currentFragment is RecipesListFragment)
        // The results fragment is flagged as random and must settle on exactly three recipes.
        assertTrue(main.fragmentResults.random)
        runUntil { main.fragmentResults.recipes.size == 3 }
    }

    @Test
    fun testActivityToggleSelectsAndDeselectsItsBubble() {
        // TestActivity is built directly rather than through launchApp.
        val test = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val button = test.findViewById<Button>(R.id.test_button)
        button.performClick()
        assertEquals(listOf("test"), selected(test.bubbleLayout))
        button.performClick()
        // The second click deselects the single "test" bubble but keeps it in the layout.
        assertEquals(listOf("test"), test.bubbleLayout.bubbles.map { it.identifier })
        assertFalse(test.bubbleLayout.bubbles.single().view!!.mainLayout.isSelected)
    }
}
