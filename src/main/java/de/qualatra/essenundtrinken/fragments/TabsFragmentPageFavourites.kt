/*
 * Lists favourite recipes and keeps them current while the page is visible. It registers for
 * favourites changes in onResume and unregisters in onPause, and each change reloads the list from
 * the session.
 */
package de.qualatra.essenundtrinken.fragments

import de.qualatra.essenundtrinken.Eut
import de.qualatra.essenundtrinken.structures.OnFavouritesChangedListener

class TabsFragmentPageFavourites : RecipesListFragment(), OnFavouritesChangedListener {
    init {
        adSpec = Eut.adSpecFavourites
    }

    override fun onResume() {
        super.onResume()
        eutSession.addOnFavouritesChangedListener(this)
        recipes = eutSession.favouritesList()
    }

    override fun onPause() {
        super.onPause()
        eutSession.removeOnFavouritesChangedListener(this)
    }

    override fun trackScreen() {
        eutTracker.trackScreen_MyRecipes()
    }

    override fun onFavouritesChanged() {
        recipes = eutSession.favouritesList()
    }
}
