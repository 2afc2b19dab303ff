package de.qualatra.essenundtrinken.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import de.qualatra.essenundtrinken.EutActivity
import de.qualatra.essenundtrinken.R

/**
 * The first activity of the app. Does several tasks at app start:
 * * check whether data hasn't been extracted from legacy data files yet
 * * update cookeries and ingredient data
 * * displays splash screen
 */
class SplashActivity : EutActivity() {

    /*
     * The following are needed to determine whether the screen should be closed
     * at the end of the display loading screen or upon completion of all asynchronous
     * tasks.
     */
    var active = false
    /**
     * Navigation waits until active and all three of these are true.
     */
    var ingredientsUpdated = false
    var cookeriesUpdated = false
    var timerFinished = false

    val background1 by lazy { findViewById<View>(R.id.background1) }
    val progressBar : ProgressBar by lazy { findViewById<ProgressBar>(R.id.progress_bar) }
    val progressText : TextView by lazy { findViewById<TextView>(R.id.progress_text) }

    /**
     * Guards the check-and-navigate so concurrent callbacks cannot both start MainActivity.
     */
    var leaveLock = Any()

    /*
     * Set layout and reset app state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Reset so a recreated activity waits for new update and timer callbacks.
        ingredientsUpdated = false
        cookeriesUpdated = false
        timerFinished = false
    }

    /*
     * Sets activity active, applies the migration and afterwards starts
     * the data update and the splash screen timer.
     */
    override fun onResume() {
        super.onResume()
        active = true

        // The update and both timers start only after the migration task completes.
        applyMigration {
            applyUpdate()
            applySplashScreen()
        }
    }

    /*
     * An inactive screen ignores pending timers and updates; onResume starts them again.
     */
    override fun onPause() {
        super.onPause()
        active = false
    }

    private fun applyMigration(complete: () -> Unit) {
        eutSession.task( {
            // migration not necessary when it is done already
            if (eutPreferences.migrationId() < 20170329) {
                // load all legacy recipes
                val recipes = eutSession.loadLegacyRecipes()
                // insert all recipes
                for ((i, recipe) in recipes.withIndex()) {
                    // i is zero-based, so i + 1 counts this recipe; UI changes are posted rather
                    // than set directly.
                    progressBar.post { showMigrationProgress(i + 1, recipes.size) }
                    eutSession.recipes.put(recipe)
                }
                // Posted after every progress update, so it runs after them and leaves the last
                // percentage visible for 500 ms.
                progressBar.postDelayed( {hideMigrationProgress()}, 500)
                // Stored only after every recipe is put, so an interrupted migration runs again on
                // the next resume.
                eutPreferences.migrationId(20170329)
            }

        }, {complete()})
    }

    internal fun showMigrationProgress(processed: Int, total: Int) {
        // total is at least 1 because the loop runs only for a non-empty list; 2 of 3 gives 66.67,
        // rounded to 67.
        val percent = Math.round(processed.toDouble() / total * 100).toInt()
        with(progressBar) {
            visibility = View.VISIBLE
            progress = percent
        }
        with(progressText) {
            visibility = View.VISIBLE
            text = "Daten werden aktualisiert $percent%"
        }
    }

    internal fun hideMigrationProgress() {
        with(progressBar) {
            visibility = View.GONE
        }
        with(progressText) {
            visibility = View.GONE
        }
    }

    /**
     * Synchronise filters data
     */
    private fun applyUpdate() {
        // The two updates may finish in either order; each sets its flag and retries leaving.
        eutSession.updateIngredients {
            ingredientsUpdated = true
            tryLeaveScreen()
        }
        eutSession.updateCookeries {
            cookeriesUpdated = true
            tryLeaveScreen()
        }
    }

    private fun applySplashScreen() {
        val length = resources.getInteger(R.integer.splash_duration_in_ms)
        background1.postDelayed( { timerFinished = true; tryLeaveScreen() }, length.toLong())
        // Fallback after 10 s leaves even if the updates have not reported.
        background1.postDelayed( { leaveScreen() }, 10 * 1000L)
    }

    private fun leaveScreen() {
        synchronized (leaveLock) {
            if (active) {
                goToMainScreen()
            }
        }
    }

    private fun tryLeaveScreen() {
        synchronized (leaveLock) {
            if (active && timerFinished && ingredientsUpdated && cookeriesUpdated) {
                goToMainScreen()
            }
        }
    }

    private fun goToMainScreen() {
        // Cleared first so any later callback finds the screen inactive and does not navigate
        // again.
        active = false
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }

}
