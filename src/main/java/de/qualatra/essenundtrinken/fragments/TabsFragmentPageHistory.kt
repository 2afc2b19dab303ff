/*
 * Lists recently seen recipes, reloaded from the session history on every resume so that it
 * includes recipes opened elsewhere in the meantime.
 */
package de.qualatra.essenundtrinken.fragments

import de.qualatra.essenundtrinken.Eut

class TabsFragmentPageHistory : RecipesListFragment() {
    init {
        adSpec = Eut.adSpecHistory
    }

    override fun onResume() {
        super.onResume()
        // fetch last seen recipes
        recipes = eutSession.historyList()
    }

    override fun trackScreen() {
        eutTracker.trackScreen_History()
    }
}
