/*
 * Launches the splash screen against the recipe API server and checks what it leaves behind:
 * legacy recipes migrated into the session, ingredient and cookery lists from the API written to
 * storage, the move to the main activity held back while the splash is paused, and stored lists
 * kept when the API cannot be reached. Each test launches with the app's launcher intent and polls
 * with runUntil until the next started activity shows up.
 */
package de.qualatra.essenundtrinken

import android.content.Intent
import android.os.Looper
import de.qualatra.essenundtrinken.EutApplication
import de.qualatra.essenundtrinken.activities.MainActivity
import de.qualatra.essenundtrinken.activities.SplashActivity
import de.qualatra.essenundtrinken.runUntil
import de.qualatra.essenundtrinken.services.EutPreferencesService
import de.qualatra.essenundtrinken.services.EutSessionService
import de.qualatra.essenundtrinken.stub.RecipeApiServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app = EutApplication.instance!!
    private val session = app.services.get<EutSessionService>(EutSessionService.SERVICE_NAME)

    /**
     * Runs after every test and starts the recipe API server again, also after the offline test,
     * which never starts it.
     */
    @After
    fun online() {
        RecipeApiServer.start()
    }

    private fun splashToMain(): SplashActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        var next: Intent? = null
        // The lambda stores the intent it polls for, so the check below can read which activity
        // was started.
        runUntil { next = shadowOf(splash).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        return splash
    }

    @Test
    fun migratesLegacyRecipesWithProgressAndStoresFiltersFromTheApi() {
        RecipeApiServer.start()
        File(app.filesDir, "recipes.json").writeText("""[{"id": 7, "title": "Omas Eintopf"}, {"id": 8, "title": "Apfelkuchen"}]""")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        runUntil { splash.progressText.text.toString() == "Daten werden aktualisiert 100%" }
        var next: Intent? = null
        runUntil { next = shadowOf(splash).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)

        assertEquals(listOf("Omas Eintopf", "Apfelkuchen"), listOf(7, 8).map { session.recipes[it]?.title })
        assertEquals(20170329, app.services.get<EutPreferencesService>(EutPreferencesService.SERVICE_NAME).migrationId())
        assertTrue(session.ingredients.list.any { it.name == "Kartoffeln" })
        assertTrue(session.cookeries.list.any { it.name == "Backen" })
        // Clearing the in-memory list and loading it again shows the fetched ingredients were
        // written to storage, not only held in the session.
        session.ingredients.list.clear()
        session.ingredients.load()
        assertTrue("stored", session.ingredients.list.any { it.name == "Kartoffeln" })
    }

    @Test
    fun aSplashScreenLeftBeforeItsTimeStartsNothingUntilItResumes() {
        RecipeApiServer.start()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Paused straight after setup, so the timer and both updates finish while the splash is
        // not in the foreground.
        val controller = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().pause()
        val splash = controller.get()
        runUntil { splash.timerFinished && splash.ingredientsUpdated && splash.cookeriesUpdated }
        // Ten more seconds of main-looper time pass and still no activity has started; only the
        // resume below starts one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNull(shadowOf(splash).nextStartedActivity)

        controller.resume()
        var next: Intent? = null
        runUntil { next = shadowOf(splash).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun offlineKeepsTheStoredLists() {
        File(app.filesDir, "ingredients.json").writeText("""[{"name": "Quitten"}]""")
        session.ingredients.load()
        // Points the API at port 1 on the local machine, so its calls fail as if the device were
        // offline.
        System.setProperty(RecipeApiServer.PROPERTY, "http://127.0.0.1:1/")
        splashToMain()
        assertEquals(listOf("Quitten"), session.ingredients.list.map { it.name })
        session.ingredients.list.clear()
        session.ingredients.load()
        assertEquals(listOf("Quitten"), session.ingredients.list.map { it.name })
    }
}
