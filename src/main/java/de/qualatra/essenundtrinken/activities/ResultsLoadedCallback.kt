/*
 * Runs after results load: clears the action bar's loading state, then schedules the interstitial
 * runnable 1000 ms later.
 */
package de.qualatra.essenundtrinken.activities

internal class ResultsLoadedCallback(val activity: MainActivity, val tokens: Collection<String>) : () -> Unit {
    override fun invoke() {
        activity.actionBar.loading = false
        activity.actionBar.postDelayed(ResultsInterstitialRunnable(this), 1000)
    }
}
