/*
 * Exercises the main activity's tabs after launchApp: the tip page with its date header, big card,
 * row of pairs and pull-to-refresh, favourites and history that are listed and kept across a
 * restart, the buying list's check, share and delete, legal texts that open one at a time, and the
 * privacy page with its tracking switch. Persistence is checked through restartedSession, which
 * builds a new service container over the files the app wrote, so only data stored on disk shows
 * up there. page and listedTitles read the fragment of the current pager item and the recipe
 * titles in its list.
 */
package de.qualatra.essenundtrinken

import android.app.AlertDialog
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import de.qualatra.essenundtrinken.activities.MainActivity
import de.qualatra.essenundtrinken.components.BuyingListAdapter
import de.qualatra.essenundtrinken.components.RecipeAdapter
import de.qualatra.essenundtrinken.fragments.TabsFragmentPagePrivacy
import de.qualatra.essenundtrinken.services.EutPreferencesService
import de.qualatra.essenundtrinken.services.EutSessionService
import de.qualatra.essenundtrinken.services.EutStorageService
import de.qualatra.essenundtrinken.services.ServiceContainer
import de.qualatra.essenundtrinken.structures.ApiRecipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Date

/** A fresh container of the storage and session services, reading what the app left on disk. */
fun restartedSession(): EutSessionService {
    // Only the storage and session services are registered, and each gets onAppCreated with the
    // application before the session is returned, so the session holds only what the app stored on
    // disk.
    val app = RuntimeEnvironment.getApplication()
    val services = ServiceContainer(app)
    services.add(EutStorageService.SERVICE_NAME, EutStorageService(services))
    services.add(EutSessionService.SERVICE_NAME, EutSessionService(services))
    services.values().forEach { it.onAppCreated(app) }
    return services[EutSessionService.SERVICE_NAME]
}

/** The page of the shown tab. */
fun page(main: MainActivity): View = (main.pager.adapter as android.support.v4.app.FragmentPagerAdapter).getItem(main.pager.currentItem).view!!

fun listedTitles(main: MainActivity): List<String> {
    val adapter = page(main).findViewById<RecyclerView>(R.id.recycler_view).adapter as RecipeAdapter
    // Only positions of view type 0 count as recipes, and items whose title is null are dropped.
    return (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 0 }.mapNotNull { adapter.getItem(it)?.title }
}

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @Test
    fun ourTipShowsDateHeaderBigCardAndPairsAndRefreshesOnPull() {
        val main = launchApp()
        openTab(main, "Unser Tipp")
        val list = main.findViewById<LinearLayout>(R.id.recipe_list_layout)
        runUntil { list.childCount > 1 }
        // The date header shows today's month abbreviation and day of month as SimpleDateFormat
        // gives them in the default locale.
        assertEquals(listOf(SimpleDateFormat("MMM").format(Date()), SimpleDateFormat("d").format(Date())), texts(list.getChildAt(0)))
        assertEquals("Kartoffelsuppe mit Majoran", list.getChildAt(1).findViewById<TextView>(R.id.title_text).text)
        assertTrue(texts(list.getChildAt(1)).contains("40 min / 320 kcal"))
        assertEquals(3, list.childCount)
        val row = list.getChildAt(2) as ViewGroup
        assertEquals(listOf("Spaghetti Bolognese", "Kartoffelgratin"), (0..1).map { row.getChildAt(it).findViewById<TextView>(R.id.small_title_text_view).text })

        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        // Kept to show below that the refresh puts in a new big card view instead of keeping the
        // old one.
        val old = list.getChildAt(1)
        // a pull ends in the spinner's view animation, which calls the layout's listener; Robolectric runs no view animation
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        runUntil { !swipe.isRefreshing }
        assertNotSame(old, list.getChildAt(1))
        assertEquals(3, list.childCount)
    }

    @Test
    fun favouritesAndHistoryShowAndSurviveARestart() {
        val main = launchApp()
        openTab(main, "Unser Tipp")
        val list = main.findViewById<LinearLayout>(R.id.recipe_list_layout)
        // More than two children means the row of pairs exists; its first card, Spaghetti
        // Bolognese, is liked next.
        runUntil { list.childCount > 2 }
        (list.getChildAt(2) as ViewGroup).getChildAt(0).findViewById<View>(R.id.like_button).performClick()
        val recipe = deepLink("eut://rezept/101")
        runUntil { recipe.likeButton.visibility == View.VISIBLE }
        recipe.likeButton.performClick()
        openTab(main, "Meine Rezepte")
        // Kartoffelsuppe, liked on its details page, is listed before Spaghetti Bolognese, which
        // was liked first.
        assertEquals(listOf("Kartoffelsuppe mit Majoran", "Spaghetti Bolognese"), listedTitles(main))

        // Two rounds of three random recipes, each opened and left with back; the expected history
        // is the second round followed by the first.
        val first = mutableListOf<ApiRecipe>()
        main.onShowRandomClicked()
        runUntil { main.fragmentResults.recipes.size == 3 }
        first += main.fragmentResults.recipes
        main.onBackPressed()
        main.onShowRandomClicked()
        runUntil { main.fragmentResults.recipes.size == 3 }
        val seen = (main.fragmentResults.recipes + first).map { it.title }
        main.onBackPressed()
        // the user leaves the app and comes back: the history page reloads on resume
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        openTab(main, "Zuletzt gesehen")
        assertEquals(seen, listedTitles(main))

        val restarted = restartedSession()
        assertEquals(listOf("Kartoffelsuppe mit Majoran", "Spaghetti Bolognese"), restarted.favouritesList().map { it.title })
        assertEquals(seen, restarted.historyList().map { it.title })
    }

    @Test
    fun pushToHistoryPutsNewestFirstWithoutDuplicatesAndKeepsAHundred() {
        val session = restartedSession()
        // Pushing [5, 1] and then [1, 2] gives [1, 2, 5]: a pushed batch goes in front in its own
        // order and the older 1 is removed. Pushing 1000..1149 keeps only the first hundred,
        // 1000..1099, dropping the rest of that batch along with 1, 2 and 5.
        session.pushToHistory(listOf(5, 1))
        session.pushToHistory(listOf(1, 2))
        assertEquals(listOf(1, 2, 5), session.history.list)
        session.pushToHistory((1000 until 1150).toList())
        assertEquals((1000 until 1100).toList(), session.history.list)
        assertEquals((1000 until 1100).toList(), restartedSession().history.list)
    }

    @Test
    fun buyingListChecksSharesTheUncheckedAndRemoves() {
        installShareTarget("org.example.mail", "Post")
        val main = launchApp()
        val recipe = deepLink("eut://rezept/102")
        runUntil { recipe.collapsingToolBar.title == "Spaghetti Bolognese" }
        // The switch on the details page adds the recipe's ingredients to the buying list.
        recipe.buyingSwitch.performClick()
        openTab(main, "Einkaufsliste")
        val page = page(main)
        runUntil { texts(page).contains("Spaghetti Bolognese") }
        assertTrue(texts(page).containsAll(listOf("Hackfleisch", "400 g", "Käse", "50 g")))
        val name = page.findViewById<TextView>(R.id.name_text)
        assertEquals("Hackfleisch", name.text.toString())
        // Clicking a name checks the ingredient, shown as exactly one strikethrough span over it.
        name.performClick()
        assertEquals(1, (name.text as Spanned).getSpans(0, name.length(), StrikethroughSpan::class.java).size)

        page.findViewById<View>(R.id.share_button).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(0)
        // The shared text lists only unchecked ingredients, by group, so Hackfleisch is missing
        // from the first group; the text ends with the recipe's web address.
        assertEquals("Für die Soße\n* 1 - Zwiebeln\n* 2 Zehen - Knoblauch\n* 800 g - Tomaten\n\nAußerdem\n* 500 g - Nudeln\n* 50 g - Käse\n\n http://www.recipes.example/rezept/102\n",
                shadowOf(main).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))

        // The activity is paused before a fresh session reads the disk, which still holds the
        // first ingredient of the recipe's first group, and is resumed afterwards.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        val restarted = restartedSession()
        val stored = restarted.recipes[102]!!
        assertTrue(restarted.buyingLists.containsIngredient(stored, stored.ingredientGroups.first().items.first()))
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)

        // Deleting removes the recipe, leaves no buying marks on disk and shows the logo image
        // again.
        page.findViewById<View>(R.id.delete_button).performClick()
        runUntil { !texts(page).contains("Spaghetti Bolognese") }
        assertEquals(emptyList<Int>(), restartedSession().buyingMarks.list)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.logo_image).visibility)
    }

    @Test
    fun aBuyingListAdapterAttachedBeforeItsFirstDataShowsItsTopAd() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val adapter = BuyingListAdapter(main)
        RecyclerView(main).adapter = adapter
        // Attached before any data is set, the adapter still lists one item, the top banner.
        assertEquals(listOf(Eut.VIEW_TYPE_TOP_BANNER), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
    }

    @Test
    fun legalTextsExpandAndCollapse() {
        val main = launchApp()
        openTab(main, "Impressum")
        val privacy = main.findViewById<View>(R.id.html_privacy)
        val terms = main.findViewById<View>(R.id.html_terms)
        assertEquals(listOf(View.GONE, View.GONE), listOf(privacy.visibility, terms.visibility))
        main.findViewById<View>(R.id.button_privacy).performClick()
        // The texts open one at a time: opening terms closes privacy, and a second click on terms
        // collapses it again.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(privacy.visibility, terms.visibility))
        main.findViewById<View>(R.id.button_terms).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(privacy.visibility, terms.visibility))
        main.findViewById<View>(R.id.button_terms).performClick()
        assertEquals(listOf(View.GONE, View.GONE), listOf(privacy.visibility, terms.visibility))
    }

    @Test
    fun privacyLoadsItsPageAndStoresTheTrackingOptOut() {
        val main = launchApp()
        openTab(main, "Datenschutz")
        val webview = page(main).findViewById<WebView>(R.id.webview)
        assertEquals(TabsFragmentPagePrivacy.REQUEST_URL, shadowOf(webview).lastLoadedUrl)
        assertTrue(webview.settings.userAgentString.contains(" eutapp_android_/1.0 "))
        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // unknown link below must be reported as handled without such a start failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(shadowOf(webview).webViewClient.shouldOverrideUrlLoading(webview, "unbekannt://link"))
        val switch = page(main).findViewById<SwitchCompat>(R.id.tracking_switch)
        // Checked means tracking is on; one click turns it off, and a preferences service over a
        // new container reads back the stored opt-out.
        assertTrue(switch.isChecked)
        switch.performClick()
        assertTrue(EutPreferencesService(ServiceContainer(RuntimeEnvironment.getApplication())).isTrackingDisabled())

        val again = launchApp()
        openTab(again, "Datenschutz")
        assertFalse(page(again).findViewById<SwitchCompat>(R.id.tracking_switch).isChecked)
    }
}
