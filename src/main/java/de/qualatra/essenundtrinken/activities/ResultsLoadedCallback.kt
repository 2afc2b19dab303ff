package de.qualatra.essenundtrinken.activities

/**
 * Stops the loading indicator, then shows the interstitial 1000 ms later using these tokens.
 */
internal class ResultsLoadedCallback(val activity: MainActivity, val tokens: Collection<String>) : () -> Unit {
    override fun invoke() {
        activity.loadingActionBar.setLoading(false)
        activity.loadingActionBar.postDelayed(ResultsInterstitialRunnable(this), 1000)
    }
}
