/*
 * Covers the push receiver and ad placement. Push intents go out as package-scoped broadcasts or
 * direct onReceive calls to AppBoyReceiverService. Its opened-notification path starts
 * SplashActivity, which logs the Appboy extras once; foreign actions, custom-action clicks and
 * other sources are neither routed nor logged. The interstitial test reads the requests recorded
 * by InterstitialSwitchReceiver in order. The banner tests bind each ad row of the favourites,
 * results and buying-list adapters and compare its position, ad unit id and keywords. The
 * application is loaded lazily, and startClean runs before each test.
 */
package de.qualatra.essenundtrinken

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.appboy.push.AppboyNotificationUtils
import com.fenronia.components.GujAdContainer
import de.qualatra.ems.mobile.sdk.controllers.InterstitialSwitchReceiver
import de.qualatra.ems.mobile.sdk.views.GuJEMSAdView
import de.qualatra.essenundtrinken.activities.ResultsLoadedCallback
import de.qualatra.essenundtrinken.activities.SplashActivity
import de.qualatra.essenundtrinken.components.BuyingListAdapter
import de.qualatra.essenundtrinken.components.ListItem
import de.qualatra.essenundtrinken.components.RecipeAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PushAndAdsTest {
    /**
     * Runs before each test; the exact counts below need nothing left over from an earlier test.
     */
    @Before
    fun setUp() = startClean()

    /**
     * Counts log lines of any tag whose message starts with the prefix, so an assertion of 1 also
     * fails if a message repeats.
     */
    private fun logs(prefix: String) = ShadowLog.getLogs().count { it.msg.startsWith(prefix) }

    /**
     * These view types mark ad rows; every other type counts as content.
     */
    private val adTypes = with(Eut) { setOf(VIEW_TYPE_PRESENTER, VIEW_TYPE_TOP_BANNER, VIEW_TYPE_MID_BANNER1, VIEW_TYPE_MID_BANNER2, VIEW_TYPE_BOTTOM_BANNER) }

    /** Each ad row of the adapter, bound as the list binds it: its position, ad unit and keywords. */
    private fun adRows(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, parent: RecyclerView) =
            (0 until adapter.itemCount).filter { adapter.getItemViewType(it) in adTypes }.map {
                // Each ad row gets a fresh holder of its own view type and is bound at its
                // position, so the unit id and keywords are the ones set while binding.
                val holder = adapter.createViewHolder(parent, adapter.getItemViewType(it))
                adapter.bindViewHolder(holder, it)
                // Expects the ad view as the first child of the row's root group; the cast throws
                // otherwise.
                val ad = (holder.itemView as ViewGroup).getChildAt(0) as GuJEMSAdView
                Triple(it, ad.adUnitId, ad.keywords.toList())
            }

    @Test
    fun openedPushRoutesIntoTheAppWhichLogsTheAppboyExtrasOnce() {
        val pkg = app.packageName
        // The broadcast is restricted to the app's own package. A received push is logged once,
        // and nothing is routed yet.
        app.sendBroadcast(Intent("$pkg.intent.APPBOY_PUSH_RECEIVED").setPackage(pkg)); idle()
        assertEquals(1, logs("Received push notification."))
        // The opened notification carries the source key set to Appboy, the single extra the
        // splash screen later reports.
        app.sendBroadcast(Intent("$pkg.intent.APPBOY_NOTIFICATION_OPENED").setPackage(pkg)
                .putExtra(AppBoyReceiverService.SOURCE_KEY, "Appboy")); idle()
        // Exactly one intent is routed, and it targets SplashActivity.
        assertEquals(1, AppboyNotificationUtils.routedIntents.size)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        // Pausing and resuming the splash screen must not log the extras a second time.
        Robolectric.buildActivity(SplashActivity::class.java, launch).setup().pause().resume()
        assertEquals(1, logs("Received intent with extras Bundle of size 1 from Appboy containing [ 'source':'Appboy' ]."))
    }

    @Test
    fun foreignActionsCustomActionClicksAndOtherSourcesAreNotRoutedOrLogged() {
        // Calls the receiver directly, so its action filtering is tested without the broadcast
        // system.
        val receiver = AppBoyReceiverService()
        // The app's own action with the custom-action flag is logged as opened but is not routed.
        receiver.onReceive(app, Intent("${app.packageName}.intent.APPBOY_NOTIFICATION_OPENED").putExtra("appboy_is_custom_action", true))
        // An action from a foreign package is logged as unsupported and ignored.
        receiver.onReceive(app, Intent("org.example.other.intent.APPBOY_NOTIFICATION_OPENED"))
        assertTrue(AppboyNotificationUtils.routedIntents.isEmpty())
        assertEquals(1, logs("Opened push notification."))
        assertEquals(1, logs("Ignoring intent with unsupported action org.example.other.intent.APPBOY_NOTIFICATION_OPENED."))
        // A source other than Appboy must not produce the extras log line.
        Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra(AppBoyReceiverService.SOURCE_KEY, "Mail")).setup()
        assertEquals(0, logs("Received intent with extras"))
    }

    @Test
    fun interstitialsFollowTheStartOpenedBubblesAndLoadedResults() {
        val main = launchApp()
        // Interstitials are requested in this order: on start with the start unit, when the search
        // entry opens the bubbles, and when results load with the search tokens as keywords.
        runUntil { InterstitialSwitchReceiver.adUnitIds.size == 1 }
        assertEquals("eut_interstitial_start", InterstitialSwitchReceiver.adUnitIds[0])
        views(main.window.decorView, ListItem::class.java)
                .first { it.data.text == main.getString(R.string.inspiration_page1_search_text) }.performClick()
        runUntil { InterstitialSwitchReceiver.adUnitIds.size == 2 }
        assertEquals("eut_interstitial", InterstitialSwitchReceiver.adUnitIds[1])
        // Invoking the callback directly triggers the third request without running a search.
        ResultsLoadedCallback(main, listOf("Ei", "Milch")).invoke()
        runUntil { InterstitialSwitchReceiver.adUnitIds.size == 3 }
        assertEquals("eut_interstitial", InterstitialSwitchReceiver.adUnitIds[2])
        assertEquals(listOf("Ei", "Milch"), InterstitialSwitchReceiver.keywords[2].toList())
    }

    @Test
    fun favouriteBannerRowsLoadTheirAdUnitsAndEmptyAdsLeaveTheListIntact() {
        val main = launchApp()
        (1..8).forEach { session.recipes.put(recipe(it, "Rezept $it")); session.addToFavourites(it) }
        selectTab(main, "Meine Rezepte")
        val list = views(main.window.decorView, RecyclerView::class.java).first { it.isShown }
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        assertEquals(11, adapter.itemCount)
        assertEquals(listOf(Triple(1, "eut_standard,1,no", emptyList<String>()), Triple(5, "eut_standard,2,no", emptyList()),
                Triple(9, "eut_standard,3,no", emptyList())), adRows(adapter, list))
        // The first shown ad is loaded once. Afterwards the list keeps its 11 rows, recipe 1 stays
        // first and the ad container stays at index 1.
        val shownAd = views(list, GuJEMSAdView::class.java).first()
        assertEquals(1, shownAd.loads)
        assertEquals(11, adapter.itemCount)
        assertEquals("Rezept 1", list.getChildAt(0).findViewById<android.widget.TextView>(R.id.title_text).text.toString())
        assertTrue(list.getChildAt(1) is GujAdContainer)
    }

    @Test
    fun resultAndBuyingListAdsSitWhereTheirSpecsSayWithTheSearchKeywords() {
        val main = launchApp()
        val parent = RecyclerView(main)
        val results = RecipeAdapter(main, Eut.adSpecResults, null)
        // Three recipes with two keywords lay out as ad, recipe 1, ad, recipe 2, recipe 3, bottom
        // button, ad. The ads use unit positions 11, 1 and 10, and each carries both keywords.
        results.setRecipes((1..3).map { recipe(it, "Rezept $it") }, arrayOf("Ei", "Milch"))
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf(Triple(0, "eut_standard,11,no", listOf("Ei", "Milch")), Triple(2, "eut_standard,1,no", listOf("Ei", "Milch")),
                Triple(6, "eut_standard,10,no", listOf("Ei", "Milch"))), adRows(results as RecyclerView.Adapter<RecyclerView.ViewHolder>, parent))
        assertEquals(Eut.VIEW_TYPE_BOTTOM_BUTTON, results.getItemViewType(5))
        assertEquals("Rezept 2", results.getItem(3)!!.title)

        val buying = BuyingListAdapter(main)
        // The two recipes in the buying list alternate with three banners, top banner first,
        // numbered 1 to 3.
        buying.setRecipes((1..2).map { recipe(it, "Rezept $it") })
        assertEquals(listOf(Eut.VIEW_TYPE_TOP_BANNER, 0, Eut.VIEW_TYPE_MID_BANNER1, 0, Eut.VIEW_TYPE_MID_BANNER2),
                (0 until buying.itemCount).map { buying.getItemViewType(it) })
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("eut_standard,1,no", "eut_standard,2,no", "eut_standard,3,no"),
                adRows(buying as RecyclerView.Adapter<RecyclerView.ViewHolder>, parent).map { it.second })
        // With two recipes and no keywords, the results shrink to presenter, recipe, top banner,
        // recipe; the bottom button and bottom banner are absent.
        results.setRecipes((1..2).map { recipe(it, "Rezept $it") })
        assertEquals(listOf(Eut.VIEW_TYPE_PRESENTER, 0, Eut.VIEW_TYPE_TOP_BANNER, 0), (0 until results.itemCount).map { results.getItemViewType(it) })
    }

    @Test
    fun inspirationPageTwoLoadsItsAd() {
        val main = launchApp()
        // Exactly one ad view is on the start screen, using the default id. The test requires at
        // least one load, not exactly one.
        val ad = views(main.window.decorView, GuJEMSAdView::class.java).single()
        assertEquals(main.getString(R.string.ad_id_default), ad.adUnitId)
        assertTrue(ad.loads >= 1)
    }
}
