package de.qualatra.essenundtrinken.activities

import de.qualatra.essenundtrinken.Eut

/**
 * Posted after results load; passes the callback's activity and tokens, spread as varargs, to
 * Eut.triggerInterstitial.
 */
internal class ResultsInterstitialRunnable(private val callback: ResultsLoadedCallback) : Runnable {
    override fun run() {
        Eut.triggerInterstitial(callback.activity, false, *callback.tokens.toTypedArray())
    }
}
