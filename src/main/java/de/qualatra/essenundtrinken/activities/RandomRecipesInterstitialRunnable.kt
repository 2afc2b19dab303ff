/*
 * Posted after random recipes load; passes the callback's activity and tokens, spread as varargs,
 * to Eut.triggerInterstitial.
 */
package de.qualatra.essenundtrinken.activities

import de.qualatra.essenundtrinken.Eut

internal class RandomRecipesInterstitialRunnable(private val callback: RandomRecipesLoadedCallback) : Runnable {
    override fun run() {
        Eut.triggerInterstitial(callback.activity, false, *callback.tokens.toTypedArray())
    }
}
