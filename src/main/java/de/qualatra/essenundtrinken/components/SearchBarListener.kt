/*
 * Callbacks from SearchBar to its owner; returning true from the Boolean ones replaces the bar's
 * own close-on-back or open-on-focus.
 */
package de.qualatra.essenundtrinken.components

interface SearchBarListener {
    fun onSearchChanged(search: SearchBar)
    fun onSearchOpened(search: SearchBar)
    fun onSearchClosed(search: SearchBar)
    fun onSearchCleared(search: SearchBar)
    fun onSearchBackClicked(search: SearchBar) : Boolean
    fun onSearchFocused(search: SearchBar) : Boolean
    fun onSearchSubmitted(search: SearchBar, text: String)
}
