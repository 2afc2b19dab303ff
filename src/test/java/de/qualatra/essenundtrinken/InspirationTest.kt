/*
 * Exercises the two inspiration pages held as child fragments of InspirationFragment. Page one
 * lists ingredient choices and ends in a search-by-ingredients row. Page two ends in a row that
 * opens a dialog of cookery types. Either choice writes its text into the search bar and opens the
 * bubbles fragment. A second case checks takeRandom on a list with a repeated item.
 */
package de.qualatra.essenundtrinken

import android.view.ViewGroup
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.components.ListItem
import de.qualatra.essenundtrinken.extensions.takeRandom
import de.qualatra.essenundtrinken.fragments.BubblesFragment
import de.qualatra.essenundtrinken.fragments.InspirationFragment
import de.qualatra.essenundtrinken.fragments.InspirationFragmentPage1
import de.qualatra.essenundtrinken.fragments.InspirationFragmentPage2
import de.qualatra.essenundtrinken.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InspirationTest {
    /**
     * Casts every child to ListItem, so the options list must hold only ListItem rows.
     */
    private fun rows(list: ViewGroup) = (0 until list.childCount).map { list.getChildAt(it) as ListItem }

    @Test
    fun pagesOfferIngredientsAndCookeriesAndAChoiceOpensTheBubbles() {
        val main = launchApp()
        // Reads the child fragment list once here; it is reused for page two after the back press.
        val fragments = main.supportFragmentManager.fragments.filterIsInstance<InspirationFragment>().single().childFragmentManager.fragments
        val page1 = rows(fragments.filterIsInstance<InspirationFragmentPage1>().single().view!!.findViewById(R.id.options_list))
        // The page has four rows. The last is the fixed search entry; the first is an ingredient
        // whose text varies, so it is read rather than hard-coded.
        assertEquals(4, page1.size)
        assertEquals("Nach Zutaten suchen", page1.last().textView.text.toString())
        val ingredient = page1.first().textView.text.toString()
        page1.first().performClick()
        assertEquals(ingredient, main.searchBar.searchText)
        assertTrue(main.currentFragment is BubblesFragment)

        // Back leaves the bubbles fragment before page two is used.
        main.onBackPressed()
        val page2 = rows(fragments.filterIsInstance<InspirationFragmentPage2>().single().view!!.findViewById(R.id.options_list))
        assertEquals("Weitere Zubereitungsarten", page2.last().textView.text.toString())
        page2.last().performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The first dialog entry is whichever cookery was offered first, and it must be one of the
        // six known types.
        val cookery = dialog.listView.adapter.getItem(0).toString()
        assertTrue(cookery in listOf("Kochen", "Braten", "Backen", "Vegetarisch", "Italienisch", "Asiatisch"))
        shadowOf(dialog).clickOnItem(0)
        assertEquals(cookery, main.searchBar.searchText)
        assertTrue(main.currentFragment is BubblesFragment)
    }

    @Test
    fun offeredChoicesAreDistinctEvenWhenAListRepeatsOne() {
        // picked aside, so a pick that never ends fails the test instead of hanging the run
        val pick = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
                .submit<List<String>> { listOf("Eier", "Eier", "Milch").takeRandom(3) }
        // Asking for three items from a list with one repeat gives the two distinct values, so
        // takeRandom returns fewer items than asked rather than a duplicate.
        assertEquals(listOf("Eier", "Milch"), pick.get(10, TimeUnit.SECONDS).sorted())
    }
}
