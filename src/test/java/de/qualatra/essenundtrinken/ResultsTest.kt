/*
 * Follows the results list. A Kartoffeln search, taken through the bubbles and the show-recipes
 * button, must yield recipes 101, 104 and 107. It must also record them in the session history,
 * label the action bar and interleave ad rows. One view holder is rebound to a recipe without an
 * image to check that the old picture goes. Random results come three at a time; both the reload
 * row and pull-to-refresh bring recipes not shown before, until all of 101 to 108 have appeared.
 */
package de.qualatra.essenundtrinken

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import de.qualatra.essenundtrinken.Eut
import de.qualatra.essenundtrinken.EutApplication
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.activities.MainActivity
import de.qualatra.essenundtrinken.components.ListItem
import de.qualatra.essenundtrinken.components.RecipeViewHolder
import de.qualatra.essenundtrinken.fragments.BubblesFragment
import de.qualatra.essenundtrinken.launchApp
import de.qualatra.essenundtrinken.runUntil
import de.qualatra.essenundtrinken.services.EutSessionService
import de.qualatra.essenundtrinken.structures.ApiRecipe
import de.qualatra.essenundtrinken.stub.RecipeApiServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    /**
     * Being a getter, it looks the session service up again on every read, so it always gives the
     * current history.
     */
    private val history get() = EutApplication.instance!!.services.get<EutSessionService>(EutSessionService.SERVICE_NAME).history.list
    private fun ids(main: MainActivity) = main.fragmentResults.recipes.map { it.id }.toSet()
    private fun list(main: MainActivity) = main.fragmentResults.view!!.findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun searchResultsShowWithTheirAdRowsGoIntoTheHistoryAndBackReturnsToTheBubbles() {
        val main = launchApp()
        main.findViewById<EditText>(R.id.search_input).requestFocus()
        main.searchBar.searchText = "Kartoffeln"
        main.onSearchClicked()
        // Waits for the bubbles fragment to be resumed and filled before pressing its button.
        runUntil { main.fragmentBubbles.isResumed && main.fragmentBubbles.bubbleView.bubbles.isNotEmpty() }
        main.fragmentBubbles.view!!.findViewById<Button>(R.id.show_recipes_button).performClick()
        runUntil { main.fragmentResults.recipes.isNotEmpty() }

        assertEquals(setOf(101, 104, 107), ids(main))
        // Every shown result is added to the history.
        assertEquals(setOf(101, 104, 107), history.toSet())
        assertEquals("Kartoffeln", main.actionBar.text)
        val adapter = list(main).adapter!!
        // Three recipes give seven rows: presenter ad first, top banner after the first recipe,
        // then the bottom button and bottom banner at the end.
        assertEquals(listOf(Eut.VIEW_TYPE_PRESENTER, 0, Eut.VIEW_TYPE_TOP_BANNER, 0, 0, Eut.VIEW_TYPE_BOTTOM_BUTTON, Eut.VIEW_TYPE_BOTTOM_BANNER),
                (0 until adapter.itemCount).map { adapter.getItemViewType(it) })

        main.onBackPressed()
        assertTrue(main.currentFragment is BubblesFragment)
    }

    @Test
    fun aRecycledRowBoundToARecipeWithoutImageShowsNoPicture() {
        val main = launchApp()
        // The holder is built straight from the inflated row layout, outside any list, so
        // rebinding is tested on its own.
        val holder = RecipeViewHolder(LayoutInflater.from(main).inflate(R.layout.fragment_recipes_list_item, null) as ViewGroup)
        // The image url is built on what RecipeApiServer.start() yields, and this first binding
        // gives the image view a drawable.
        holder.setViewModel(ApiRecipe(JSONObject("""{"id": 7, "title": "Grießbrei", "image_url": "${RecipeApiServer.start()}images/recipe-7.png"}""")))
        assertNotNull(holder.imageView.drawable)
        holder.setViewModel(ApiRecipe(JSONObject("""{"id": 8, "title": "Milchreis"}""")))
        // Waits a fixed second so a late load for the first image would land before the null
        // check.
        val end = System.currentTimeMillis() + 1000
        runUntil { System.currentTimeMillis() > end }
        assertNull(holder.imageView.drawable)
    }

    @Test
    fun randomRecipesReloadRowAndPullToRefreshBringOnesNotSeenYet() {
        val main = launchApp()
        main.findViewById<EditText>(R.id.search_input).requestFocus()
        // The extra buttons load asynchronously; the first is the random-recipes entry whose label
        // SearchBarTest checks.
        runUntil { main.searchBar.buttons != null }
        (main.findViewById<ViewGroup>(R.id.search_extra_list).getChildAt(0) as ListItem).performClick()
        runUntil { main.fragmentResults.recipes.size == 3 }
        val first = ids(main)
        // With three recipes, position 5 is the bottom button row. It has to be scrolled into view
        // before a holder exists for it.
        list(main).scrollToPosition(5)
        runUntil { list(main).findViewHolderForAdapterPosition(5) != null }
        list(main).findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        // The new batch must have different ids; the intersect check below requires no overlap at
        // all.
        runUntil { main.fragmentResults.recipes.size == 3 && ids(main) != first }
        val second = ids(main)
        assertEquals(emptySet<Int>(), first.intersect(second))

        // Refresh yields only two recipes, since six of the eight have been shown: 3 + 3 + 2 gives
        // all eight distinct ids.
        main.fragmentResults.onRefresh()
        runUntil { main.fragmentResults.recipes.size == 2 }
        assertEquals((101..108).toSet(), first + second + ids(main))
        // The two newest entries lead the history.
        assertEquals(ids(main), history.take(2).toSet())
    }
}
