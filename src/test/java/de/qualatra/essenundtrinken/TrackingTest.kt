/*
 * Checks that screens, navigation and actions reach Google Analytics, IOLSession, Appboy and
 * Adjust. It also checks that sessions follow the app's activities, that the privacy switch turns
 * all tracking off and back on without a restart, and that the crash manager is registered on each
 * resume. The tests read the libraries' recorded hits, events and sessions, which startClean
 * resets before each test while the application is still uncreated. Top-level helpers reach the
 * app's services, click tabs by title and idle the main looper, collect views of a type, build
 * bare recipes and read Adjust's internal state by reflection.
 */
package de.qualatra.essenundtrinken

import android.Manifest
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.ViewGroup
import com.adjust.sdk.Adjust
import com.appboy.Appboy
import com.appboy.push.AppboyNotificationUtils
import com.appboy.ui.inappmessage.AppboyInAppMessageManager
import com.google.android.gms.analytics.GoogleAnalytics
import de.infonline.lib.IOLSession
import de.qualatra.ems.mobile.sdk.controllers.InterstitialSwitchReceiver
import de.qualatra.ems.mobile.sdk.util.SdkUtil
import de.qualatra.essenundtrinken.activities.MainActivity
import de.qualatra.essenundtrinken.activities.RecipeDetailsActivity
import de.qualatra.essenundtrinken.activities.SplashActivity
import de.qualatra.essenundtrinken.services.EutPreferencesService
import de.qualatra.essenundtrinken.services.EutSessionService
import de.qualatra.essenundtrinken.services.EutTrackerService
import de.qualatra.essenundtrinken.services.GAService
import de.qualatra.essenundtrinken.structures.ApiRecipe
import net.hockeyapp.android.CrashManager
import net.hockeyapp.android.ExceptionHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog
import java.lang.ref.WeakReference

/**
 * Getters, so every access goes to the current application; under LazyApplication that application
 * is only created once something asks for it.
 */
val app get() = RuntimeEnvironment.getApplication() as EutApplication
val gaHits get() = app.services.get<GAService>(GAService.SERVICE_NAME).tracker.hits
val braze get() = Appboy.getInstance(app)
val session get() = app.services.get<EutSessionService>(EutSessionService.SERVICE_NAME)

/**
 * Run before the (lazily created) application starts: clears what the stand-ins recorded and
 * Adjust's instance, and grants INTERNET as Android does for a permission the manifest asks for
 * (Robolectric grants none by itself, and Adjust refuses to start without it).
 */
fun startClean() {
    IOLSession.offerId = null; IOLSession.sessionsStarted = 0; IOLSession.sessionsTerminated = 0
    IOLSession.activityStarts = 0; IOLSession.activityStops = 0; IOLSession.events.clear()
    with(Appboy.getInstance(null)) {
        customEvents.clear(); openedSessions.clear(); closedSessions.clear(); sessionHolders.clear(); inAppMessageRefreshes = 0
    }
    AppboyInAppMessageManager.getInstance().registered.clear()
    AppboyInAppMessageManager.getInstance().unregistered.clear()
    AppboyNotificationUtils.routedIntents.clear()
    InterstitialSwitchReceiver.adUnitIds.clear(); InterstitialSwitchReceiver.keywords.clear()
    SdkUtil.context = null; SdkUtil.nonPersonalizedAds = false
    Adjust::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    // Adjust starts offline, so it sends nothing off this machine.
    Adjust.setOfflineMode(true)
    shadowOf(ContextWrapper(null)).grantPermissions(0, Manifest.permission.INTERNET)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Finds the tab by its shown title (first throws when none matches), clicks its view in the strip,
 * which is the TabLayout's first child, and idles so that whatever the click posted has run.
 */
fun selectTab(main: MainActivity, title: String) {
    val tabs = main.findViewById<TabLayout>(R.id.tabs)
    val index = (0 until tabs.tabCount).first { tabs.getTabAt(it)!!.text == title }
    (tabs.getChildAt(0) as ViewGroup).getChildAt(index).performClick()
    idle()
}

/**
 * Searches depth-first in child order; a view of the type is returned alone, without searching
 * inside it.
 */
fun <T : View> views(view: View, type: Class<T>): List<T> = when {
    type.isInstance(view) -> listOf(type.cast(view))
    view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it), type) }
    else -> emptyList()
}

/**
 * Holds only an id and a title; the title goes into the JSON unescaped, so it must contain no
 * quotes.
 */
fun recipe(id: Int, title: String) = ApiRecipe(JSONObject("""{"id":$id,"title":"$title"}"""))

/** Adjust's own state: whether its activity handler exists, is enabled and in the background. */
fun adjustState(): Map<String, Boolean>? {
    // Null until Adjust has created its activity handler, which is why callers poll through ?.;
    // otherwise it gives the public booleans enabled and background of the handler's internal
    // state.
    val instance = Adjust.getDefaultInstance()
    val handler = instance.javaClass.getDeclaredField("activityHandler").apply { isAccessible = true }.get(instance) ?: return null
    val state = handler.javaClass.getDeclaredField("internalState").apply { isAccessible = true }.get(handler)
    return listOf("enabled", "background").associateWith { state.javaClass.getField(it).getBoolean(state) }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TrackingTest {
    @Before
    fun setUp() = startClean()

    /**
     * Each Appboy custom event as its name paired with its properties, null where an event carries
     * none.
     */
    private fun brazeEvents() = braze.customEvents.map { it.key to it.value?.properties }

    @Test
    fun tabScreensAndNavigationReachAnalyticsInfonlineAndBraze() {
        val main = launchApp()
        selectTab(main, "Meine Rezepte")
        // One tab click gives a screenview with the underscored screen name, a NavAction event
        // labelled with the tab, an IOLSession event whose second field is the title, and an
        // Appboy event named "category - action".
        assertTrue(gaHits.any { it["&t"] == "screenview" && it["&cd"] == "Meine_Rezepte" })
        assertTrue(gaHits.any { it["&t"] == "event" && it["&ec"] == "NavAction" && it["&ea"] == "Navbar" && it["&el"] == "Meine Rezepte" })
        assertTrue(IOLSession.events.any { it[1] == "Meine Rezepte" })
        assertTrue(brazeEvents().contains("NavAction - Navbar" to mapOf<String, Any>("label" to "Meine Rezepte")))
    }

    @Test
    fun recipeOpenedFromTheHistoryTracksItsScreenLikeAndBuyingList() {
        val main = launchApp()
        session.recipes.put(recipe(7, "Linsensuppe"))
        session.pushToHistory(listOf(7))
        selectTab(main, "Zuletzt gesehen")
        // The first RecyclerView that is shown, which is the list of the selected history tab.
        val list = views(main.window.decorView, android.support.v7.widget.RecyclerView::class.java).first { it.isShown }
        list.getChildAt(0).performClick()
        // Robolectric starts no activity on its own, so the details screen is built from the
        // intent that the click started.
        val details = Robolectric.buildActivity(RecipeDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(gaHits.any { it["&t"] == "screenview" && it["&cd"] == "Rezept_1" })
        assertEquals("Rezept", IOLSession.events.last()[1])
        details.findViewById<View>(R.id.like_button).performClick()
        details.findViewById<View>(R.id.buying_list_switch).performClick()
        // The Appboy events keep the order of the clicks and carry the recipe's position or title;
        // the Analytics event actions match their names.
        assertEquals(listOf("NavAction - Rezept ansehen" to mapOf<String, Any>("label" to "Position 1"),
                "Action - Rezept like" to mapOf("label" to "Linsensuppe"), "Action - Einkaufsliste hinzufügen" to mapOf("label" to "Linsensuppe")),
                brazeEvents().takeLast(3))
        assertEquals(listOf("Rezept ansehen", "Rezept like", "Einkaufsliste hinzufügen"), gaHits.filter { it["&t"] == "event" }.takeLast(3).map { it["&ea"] })
    }

    @Test
    fun sharingTheBuyingListIsTrackedAsBuyingListShare() {
        // A text/plain send target labelled Mail, so the share chooser has an item whose label
        // becomes the tracked label.
        val target = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.mail"; name = "org.example.mail.Send"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.mail"; nonLocalizedLabel = "Mail" }
            }
        }
        val main = launchApp()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), target)
        session.recipes.put(recipe(7, "Linsensuppe"))
        session.addToBuyingList(7)
        selectTab(main, "Einkaufsliste")
        main.findViewById<View>(R.id.share_button).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(gaHits.any { it["&ec"] == "ShareButton" && it["&ea"] == "Einkaufsliste" && it["&el"] == "Mail" })
        assertTrue(brazeEvents().contains("ShareButton - Einkaufsliste" to mapOf<String, Any>("label" to "Mail")))
    }

    @Test
    fun filterSearchCarriesTheCountAndUnlabelledEventsCarryNoLabel() {
        launchApp()
        val tracker = app.services.get<EutTrackerService>(EutTrackerService.SERVICE_NAME)
        // The count 2 goes out as custom dimension cd1 and as the property anzahl; the random
        // action sends no label and an Appboy event with no properties.
        tracker.trackNavActionFilter("Ei Milch", 2)
        tracker.trackNavActionRandom()
        assertTrue(gaHits.any { it["&ea"] == "Suche" && it["&el"] == "Ei Milch" && it["&cd1"] == "2" })
        assertTrue(gaHits.any { it["&ea"] == "Zufallsrezepte" && !it.containsKey("&el") })
        assertEquals(listOf("NavAction - Suche" to mapOf("label" to "Ei Milch", "anzahl" to 2), "NavAction - Zufallsrezepte" to null),
                brazeEvents().takeLast(2))
    }

    @Test
    fun privacySwitchOptsOutOfEverythingWithoutRestartAndBack() {
        val main = launchApp()
        selectTab(main, "Datenschutz")
        val optOut = main.findViewById<SwitchCompat>(R.id.tracking_switch)
        assertTrue(optOut.isChecked)
        // Opting out sets the Analytics app opt-out and non-personalized ads at once, while the
        // disabling of Adjust is polled for.
        optOut.performClick(); idle()
        val prefs = app.services.get<EutPreferencesService>(EutPreferencesService.SERVICE_NAME)
        assertTrue(prefs.isTrackingDisabled())
        assertTrue(GoogleAnalytics.getInstance(app).appOptOut)
        assertTrue(SdkUtil.nonPersonalizedAds)
        runUntil { adjustState()?.get("enabled") == false }
        // The counts stay the same across a tab switch, so nothing is recorded while opted out.
        val counts = listOf(gaHits.size, braze.customEvents.size, IOLSession.events.size)
        selectTab(main, "Unser Tipp")
        assertEquals(counts, listOf(gaHits.size, braze.customEvents.size, IOLSession.events.size))

        selectTab(main, "Datenschutz")
        // Opting back in re-enables everything in the running app, and the next tab click is
        // recorded again by all three.
        optOut.performClick(); idle()
        assertFalse(prefs.isTrackingDisabled())
        assertFalse(GoogleAnalytics.getInstance(app).appOptOut)
        assertFalse(SdkUtil.nonPersonalizedAds)
        runUntil { adjustState()?.get("enabled") == true }
        selectTab(main, "Unser Tipp")
        assertTrue(gaHits.last()["&cd"] == "Unser_Tipp")
        assertEquals("Unser Tipp", IOLSession.events.last()[1])
        assertEquals("NavAction - Navbar", braze.customEvents.last().key)
    }

    @Test
    fun sessionsFollowTheAppAndItsActivities() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The handover runs as on a device: the splash is paused, main is set up, then the splash
        // is stopped and destroyed.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
        var next: Intent? = null
        runUntil { next = shadowOf(splash.get()).nextStartedActivity; next != null }
        splash.pause()
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        splash.stop().destroy()

        // IOLSession starts one session for the app but counts a start per activity; Appboy opens
        // a session per activity and registers both with the in-app message manager, yet refreshes
        // in-app messages only once.
        assertEquals(1, IOLSession.sessionsStarted)
        assertEquals(EutApplication.IOL_OFFER_ID, IOLSession.offerId)
        assertEquals(2, IOLSession.activityStarts)
        assertSame(app, SdkUtil.context)
        assertEquals(listOf(splash.get(), main.get()), braze.openedSessions)
        assertEquals(1, braze.inAppMessageRefreshes)
        assertEquals(listOf(splash.get(), main.get()), AppboyInAppMessageManager.getInstance().registered)
        runUntil { adjustState()?.get("background") == false }

        // Stopping main unregisters both activities, closes main's session with no holders left,
        // counts a second stop and sends Adjust to the background.
        main.pause().stop()
        assertEquals(listOf(splash.get(), main.get()), AppboyInAppMessageManager.getInstance().unregistered)
        assertTrue(braze.closedSessions.contains(main.get()) && braze.sessionHolders.isEmpty())
        assertEquals(2, IOLSession.activityStops)
        runUntil { adjustState()?.get("background") == true }

        // Coming back counts a second refresh and a third start, and Adjust leaves the background.
        main.start().resume()
        assertEquals(2, braze.inAppMessageRefreshes)
        assertEquals(3, IOLSession.activityStarts)
        runUntil { adjustState()?.get("background") == false }
    }

    @Test
    fun crashManagerIsRegisteredWithTheAppIdOnEveryResume() {
        // CrashManager's private static context and identifier, read and reset by reflection.
        val context = CrashManager::class.java.getDeclaredField("weakContext").apply { isAccessible = true }
        val identifier = CrashManager::class.java.getDeclaredField("identifier").apply { isAccessible = true }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(main.get(), (context.get(null) as WeakReference<*>).get())
        assertEquals(EutApplication.HOCKEY_APP_ID, identifier.get(null))
        // Setup registers the activity with the app id and installs the crash handler as the
        // default uncaught exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is ExceptionHandler)

        main.pause()
        // Both fields are cleared while paused, so the resume below must register again.
        context.set(null, null)
        identifier.set(null, null)
        main.resume()
        assertSame(main.get(), (context.get(null) as WeakReference<*>).get())
        assertEquals(EutApplication.HOCKEY_APP_ID, identifier.get(null))
    }
}
