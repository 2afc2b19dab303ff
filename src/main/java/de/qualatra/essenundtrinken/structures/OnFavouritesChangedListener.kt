/*
 * A listener with a single callback, meant for reacting to changed favourites.
 */
package de.qualatra.essenundtrinken.structures

interface OnFavouritesChangedListener {
    fun onFavouritesChanged()
}
