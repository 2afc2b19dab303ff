/*
 * Stateless singleton usable as a function; each call creates a new BubblesFragment.
 */
package de.qualatra.essenundtrinken.activities

import de.qualatra.essenundtrinken.fragments.BubblesFragment

internal object BubblesFragmentFactory : () -> BubblesFragment {
    override fun invoke(): BubblesFragment = BubblesFragment()
}
