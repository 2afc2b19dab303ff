/*
 * Lists randomly picked ingredient names followed by a search entry, and serves as a one-layer
 * parallax page. The picks are drawn from the session's ingredient list on the first resume and
 * kept in options, so later resumes rebuild the same rows. Tapping a row forwards its name to
 * MainActivity, and tapping search forwards empty strings.
 */
package de.qualatra.essenundtrinken.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.qualatra.essenundtrinken.Constants
import de.qualatra.essenundtrinken.EutFragment
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.activities.MainActivity
import de.qualatra.essenundtrinken.components.ListItem
import de.qualatra.essenundtrinken.extensions.takeRandom
import de.qualatra.essenundtrinken.structures.ApiFilter

class InspirationFragmentPage1 : EutFragment(), WithParallaxEffect {

    var parallaxView: View? = null
    val maxItems = Constants.DISPLAY_MAX_INSPIRATION_ITEMS
    var options: Collection<ApiFilter> = ArrayList(0)

    override fun getParallaxLayerCount(): Int {
        return 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return (inflater.inflate(R.layout.fragment_inspiration_page1, container, false) as ViewGroup).apply {
            parallaxView = findViewById<View>(R.id.parallax_background)
        }
    }

    override fun onResume() {
        super.onResume()
        // If the draw returns nothing, options stays empty and every resume queries again.
        if (options.isEmpty()) {
            queryForOptions()
        } else {
            updateOptions()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        parallaxView = null
    }

    /**
     * Gives callers no view while the fragment is detached.
     */
    override fun getParallaxLayer(index: Int): View? = if(isAdded) parallaxView else null

    internal fun onOptionClicked(option: String) {
        (activity as MainActivity).onInspirationOptionClicked(option, "")
    }

    internal fun onSearchClicked() {
        (activity as MainActivity).onInspirationOptionClicked("", "")
    }

    private fun updateOptions() {
        (view?.findViewById(R.id.options_list) as ViewGroup?)?.run {
            // This runs on every resume, so clearing first stops rows from piling up. Before the
            // view exists, the whole block does nothing.
            removeAllViews()
            for (item in options) {
                // activity!! requires the fragment to be attached. Each row's click passes that
                // row's own text.
                ListItem.create(activity!!) { data ->
                    data.text = item.name
                    data.onClick = { onOptionClicked(it.data.text) }
                    data.icon = R.drawable.ic_plate_36dp
                    data.icon2 = null
                    data.divider = false
                }.apply { this@run.addView(this) }
            }

            // The search entry is always added last, even when options is empty.
            ListItem.create(activity!!) { data ->
                data.text = this@InspirationFragmentPage1.resources.getString(R.string.inspiration_page1_search_text)
                data.onClick = { onSearchClicked() }
                data.icon = R.drawable.ic_search_36dp_light
                data.icon2 = null
                data.divider = false
            }.apply { this@run.addView(this) }
        }

    }

    private fun queryForOptions() {
        options = eutSession.ingredients.list.takeRandom(maxItems)
        updateOptions()
    }

    override
    fun onTabOpened() {

    }

    override fun trackScreen() {
        eutTracker.trackScreen_Inspiration1()
    }
}
