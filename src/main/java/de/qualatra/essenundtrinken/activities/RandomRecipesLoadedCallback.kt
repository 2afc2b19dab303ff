/*
 * Runs after random recipes load: clears the action bar's loading state, then schedules the
 * interstitial runnable one second later.
 */
package de.qualatra.essenundtrinken.activities

internal class RandomRecipesLoadedCallback(val activity: MainActivity, val tokens: Collection<String>) : () -> Unit {
    override fun invoke() {
        activity.actionBar.loading = false
        activity.actionBar.postDelayed(RandomRecipesInterstitialRunnable(this), 1000)
    }
}
