/*
 * Stateless singleton usable as a function; each call creates a new SearchFragment.
 */
package de.qualatra.essenundtrinken.activities

import de.qualatra.essenundtrinken.fragments.SearchFragment

internal object SearchFragmentFactory : () -> SearchFragment {
    override fun invoke(): SearchFragment = SearchFragment()
}
