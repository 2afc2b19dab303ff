/*
 * Inflates the search layout, forwards taps on the show-recipes button to the host activity's
 * onSearchClicked, and reports the search screen to the tracker.
 */
package de.qualatra.essenundtrinken.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.qualatra.essenundtrinken.EutFragment
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.activities.MainActivity

/**
 * Search screen; the show-recipes button hands the search over to [MainActivity].
 */
class SearchFragment : EutFragment() {
	override fun onCreateView(inflater: LayoutInflater,
							  container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_search, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val showRecipesButton = view.findViewById<View>(R.id.show_recipes_button)
		// activity is null once the fragment is detached, and the nullable cast plus safe call
		// then make the tap do nothing.
		showRecipesButton.setOnClickListener { (activity as MainActivity?)?.onSearchClicked() }
	}

	override fun trackScreen() {
		eutTracker.trackScreen_Search()
	}
}
