package de.qualatra.essenundtrinken.activities

import de.qualatra.essenundtrinken.fragments.RecipesListFragment

/**
 * Stateless singleton usable as a function; each call creates a new RecipesListFragment.
 */
internal object RecipesListFragmentFactory : () -> RecipesListFragment {
    override fun invoke(): RecipesListFragment = RecipesListFragment()
}
