package de.qualatra.essenundtrinken

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.qualatra.essenundtrinken.activities.MainActivity
import de.qualatra.essenundtrinken.activities.RecipeDetailsActivity
import de.qualatra.essenundtrinken.structures.ApiRecipe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The texts of the shown TextViews under [view], in layout order. */
fun texts(view: View): List<String> = when {
    // Hidden views contribute nothing, and neither do their subtrees; blank texts are dropped.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Clicks the tab with [title], as a user does. */
fun openTab(main: MainActivity, title: String) {
    val tabs = main.findViewById<TabLayout>(R.id.tabs)
    // Matches the tab by its exact text; first throws if no tab has that title.
    val index = (0 until tabs.tabCount).first { tabs.getTabAt(it)!!.text == title }
    (tabs.getChildAt(0) as ViewGroup).getChildAt(index).performClick()
    // Idles the main looper so the page change from the click is applied before currentItem is
    // checked.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(index, main.pager.currentItem)
}

/** Installs an app whose activity takes plain-text ACTION_SEND. */
fun installShareTarget(pkg: String, label: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        // The label set here is what the share chooser lists for this app.
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val component = ComponentName(pkg, "$pkg.Share")
    pm.addActivityIfNotPresent(component)
    // The filter lets the activity answer a send of plain text.
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain") })
}

/**
 * Clears the active network, so the connectivity service reports no connection.
 */
fun goOffline() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setActiveNetworkInfo(null)
}

/**
 * Creates, starts and resumes the details activity for the given intent, then returns it.
 */
fun details(intent: Intent): RecipeDetailsActivity =
        Robolectric.buildActivity(RecipeDetailsActivity::class.java, intent).setup().get()

/**
 * Wraps the link in an ACTION_VIEW intent, the way another app would send it.
 */
fun deepLink(link: String) = details(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

@RunWith(RobolectricTestRunner::class)
class RecipeDetailsTest {
    @Test
    fun cardOpensDetailsWithLikeBuyingSwitchAndShare() {
        // Two share targets are installed before launch, so the chooser has both to list.
        installShareTarget("org.example.mail", "Post")
        installShareTarget("org.example.chat", "Plauder")
        val main = launchApp()
        openTab(main, "Unser Tipp")
        val list = main.findViewById<LinearLayout>(R.id.recipe_list_layout)
        // Waits for at least two children and opens the one at index 1, which the later asserts
        // show is recipe 101.
        runUntil { list.childCount > 1 }
        list.getChildAt(1).findViewById<View>(R.id.main_layout).performClick()
        // Robolectric only records the started intent, so the test builds the details activity
        // from it.
        val recipe = details(shadowOf(main).nextStartedActivity)
        // Waits for the loaded state: the like button becomes visible and the image view holds a
        // Picasso drawable.
        runUntil { recipe.likeButton.visibility == View.VISIBLE && recipe.imageView.drawable.javaClass.simpleName == "PicassoDrawable" }

        assertEquals("Kartoffelsuppe mit Majoran", recipe.collapsingToolBar.title)
        val shown = texts(recipe.mainLayout)
        assertTrue(shown.containsAll(listOf("Anna Berger", "40 min", "Für 4 Personen", "800 g", "Kartoffeln", "1 TL", "Majoran",
                "1.", "Kartoffeln und Zwiebeln schälen und würfeln.", "3.", "Mit gerösteten Brotwürfeln servieren.",
                "320", "kcal", "38 g", "Kohlenhydrate", "7 g", "15 g")))

        // Like and the buying switch both store id 101 in the session, and liking shows the red
        // heart. A second like empties the favourites again.
        recipe.likeButton.performClick()
        recipe.buyingSwitch.performClick()
        assertEquals(listOf(101), recipe.eutSession.favourites.list)
        assertEquals(listOf(101), recipe.eutSession.buyingMarks.list)
        assertEquals(R.drawable.ic_heart_36dp_red, shadowOf(recipe.likeButton.drawable).createdFromResId)
        recipe.likeButton.performClick()
        assertEquals(emptyList<Int>(), recipe.eutSession.favourites.list)

        // The share menu item opens a chooser that lists both installed targets by label. The
        // labels are sorted because their order is not fixed.
        shadowOf(recipe).clickMenuItem(R.id.share_button)
        val chooser = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(listOf("Post", "Plauder").sorted(), (0 until chooser.listView.adapter.count)
                .map { chooser.listView.adapter.getView(it, null, chooser.listView).findViewById<TextView>(R.id.text).text.toString() }.sorted())
        // Either target receives the share text with the recipe link. Only the package prefix is
        // checked, since the first item can be either app.
        shadowOf(chooser).clickOnItem(0)
        val sent = shadowOf(recipe).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.component!!.packageName.startsWith("org.example."))
        assertEquals("Schau dir dieses Rezept an: http://www.recipes.example/rezept/101\n", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun deepLinkShowsTheFetchedRecipe() {
        launchApp()
        val recipe = deepLink("eut://rezept/105")
        // Waits for the fetched title of recipe 105 and its drawn image.
        runUntil { recipe.collapsingToolBar.title == "Spinat-Lasagne" && recipe.imageView.drawable.javaClass.simpleName == "PicassoDrawable" }
        assertTrue(texts(recipe.mainLayout).containsAll(listOf("Für die Füllung", "Für die Béchamel")))
    }

    @Test
    fun badDeepLinksFinishAndAnUnknownRecipeStaysEmpty() {
        launchApp()
        // A non-numeric id, a missing id and an intent with no link each finish the activity at
        // once.
        assertTrue(deepLink("eut://rezept/abc").isFinishing)
        assertTrue(deepLink("eut://rezept/").isFinishing)
        assertTrue(details(Intent(RuntimeEnvironment.getApplication(), RecipeDetailsActivity::class.java)).isFinishing)

        val unknown = deepLink("eut://rezept/999")
        // Nothing signals completion here, so the test waits a fixed 1.5 s. The unknown id leaves
        // the activity open, with an empty title and nothing stored in the session.
        val end = System.currentTimeMillis() + 1500
        runUntil { System.currentTimeMillis() > end }
        assertEquals(false, unknown.isFinishing)
        assertEquals("", unknown.collapsingToolBar.title?.toString() ?: "")
        assertNull(unknown.eutSession.recipes[999])
    }

    @Test
    fun offlineShowsTheCachedRecipeWithNumberedSteps() {
        val main = launchApp()
        // The recipe is put into the session before going offline, so the deep link can be served
        // only from there.
        main.eutSession.recipes.put(ApiRecipe(JSONObject("""{"id": 7, "title": "Grießbrei",
            "instructions": ["Milch aufkochen.", "Rühren.", "Grieß einrieseln lassen.", "Rühren."]}""")))
        goOffline()
        val recipe = deepLink("eut://rezept/7")
        assertEquals("Grießbrei", recipe.collapsingToolBar.title)
        val steps = texts(recipe.cookingStepList)
        // Steps are numbered 1 to 4 by position, and the repeated "Rühren." keeps both of its
        // entries.
        assertEquals(listOf("1.", "Milch aufkochen.", "2.", "Rühren.", "3.", "Grieß einrieseln lassen.", "4.", "Rühren."), steps)
    }
}
