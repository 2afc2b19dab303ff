/*
 * Shows a bubble layout whose selection drives the activity's search tokens, and turns those
 * tokens into server-side filter suggestions. A selection change rewrites the tokens on
 * MainActivity and calls updateFilter, which also runs one second after each resume. updateFilter
 * trims lastFilter to the current tokens, asks the session for filters, and merges the top-scored
 * bubble results back into lastFilter. setFilter then pushes lastFilter into the layout and
 * switches the logo and the show button. The inflated view is kept in cachedView across view
 * recreations, and mustClearState makes the next resume empty the bubbles.
 */
package de.qualatra.essenundtrinken.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import de.qualatra.essenundtrinken.Constants
import de.qualatra.essenundtrinken.EutFragment
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.activities.MainActivity
import de.qualatra.essenundtrinken.components.BubbleViewLayout
import de.qualatra.essenundtrinken.extensions.beginDelayedTransition
import de.qualatra.essenundtrinken.extensions.containsIgnoreCase
import de.qualatra.essenundtrinken.extensions.removeIgnoreCase
import de.qualatra.essenundtrinken.extensions.unionIgnoreCase
import de.qualatra.essenundtrinken.extensions.unionWithCompare
import de.qualatra.essenundtrinken.structures.ApiFilter

class BubblesFragment : EutFragment(),
        BubbleViewLayout.OnSelectionChangedListener,
        BubbleViewLayout.OnSelectionWillChangeListener {

    lateinit var main: MainActivity
    lateinit var bubbleView: BubbleViewLayout
    lateinit var logoImage: ImageView
    lateinit var showButton: Button

    /**
     * Bubble entries last shown; it is narrowed to the current tokens before each request and
     * extended from each accepted result.
     */
    var lastFilter: Collection<ApiFilter> = ArrayList()
    /**
     * Starts true, so the first resume clears the layout; requestClearState sets it again.
     */
    private var mustClearState = true


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lookups go through cachedView, which onCreateView has set before this callback runs.
        bubbleView = cachedView?.findViewById<View>(R.id.bubble_layout) as BubbleViewLayout
        logoImage = cachedView?.findViewById<View>(R.id.logo_image) as ImageView
        showButton = cachedView?.findViewById<View>(R.id.show_recipes_button) as Button
        main = activity as MainActivity
    }

    var cachedView: ViewGroup? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Reuse the previously inflated layout so the bubbles keep their state
        val view = cachedView
                ?: inflater.inflate(R.layout.fragment_bubbles, container, false) as ViewGroup
        cachedView = view
        return cachedView
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        bubbleView.selectionChangedListener = this
        bubbleView.selectionWillChangeListener = this
        bubbleView.clearLeavingBubbles()

        // The flag is reset before clearing, so the clear happens once per request.
        if (mustClearState) {
            mustClearState = false
            bubbleView.clear()
        }

        // The refresh runs a second after resume; onPause removes it if it is still pending.
        this.bubbleView.postDelayed(updateFilterLater, 1000L)
    }

    // Leaving the screen drops a refresh not yet run; the next resume posts it again.
    private val updateFilterLater = Runnable { updateFilter() }

    override fun onPause() {
        super.onPause()
        bubbleView.removeCallbacks(updateFilterLater)
    }

    override fun onSelectionWillChange(): Boolean {
        // The layout gets the result of main.ensureConnectivity() as the answer to whether the
        // selection may change.
        return main.ensureConnectivity()
    }

    override fun onSelectionChanged(
            selection: Collection<String>,
            added: Collection<String>,
            removed: Collection<String>) {

        // Removed tokens are taken out before added ones are joined, using the ignore-case
        // helpers.
        val newTokens = main.getSearchTokens().removeIgnoreCase(removed).unionIgnoreCase(added)
        main.setSearchTokens(newTokens)
        updateFilter()
    }

    private fun updateFilter() {
        main.searchBar.isLoading = true
        val newFilter = main.getSearchTokens()

        main.eutTracker.trackNavActionFilter(newFilter.joinToString(" "), newFilter.size)

        // Entries for deselected tokens go now, even though the layout only changes when the
        // result arrives.
        lastFilterReduce(newFilter)
        // Captured so the callback can tell whether the search moved on while the request was
        // pending.
        val currentSearchString = main.currentSearchString

        this.eutSession.searchFilter(newFilter, result@{ result ->
            // Ignore results that arrive after the search has changed
            if (!this.isAdded || !currentSearchString.equals(main.currentSearchString, true)) return@result
            main.searchBar.isLoading = false
            // Only bubble results are kept, highest score first. If the limit were 3, bubble
            // scores 5, 9, 2 and 7 would keep 9, 7 and 5.
            lastFilterMerge(result.filter { it.bubble }
                    .sortedBy { it.score }
                    .reversed().take(Constants.DISPLAY_MAX_BUBBLE_ITEMS))
            setFilter(lastFilter, newFilter)
        })
    }

    private fun lastFilterMerge(result: Collection<ApiFilter>) {
        lastFilter = this.lastFilter.unionWithCompare(result, { a, b ->
            if (a.name.equals(b.name, true)) {
                a.copyFrom(b)
                true
            } else false
        })
    }

    private fun lastFilterReduce(newFilter: Collection<String>) {
        // Keeps only entries whose name appears among the tokens, ignoring case.
        lastFilter = lastFilter.filter { newFilter.containsIgnoreCase(it.name) }
    }

    private fun setFilter(filter: Collection<ApiFilter>, selection: Collection<String>) {
        bubbleView.updateFilter(filter, selection)

        cachedView?.let {
            beginDelayedTransition(it)

            // With no filters, the logo shows and the button offers random recipes instead.
            if (filter.isNotEmpty()) {
                logoImage.visibility = View.GONE
                showButton.text = resources.getString(R.string.button_text_show_recipes)
                // The activity is cast again at click time, so a detached fragment does nothing.
                showButton.setOnClickListener({ (activity as? MainActivity)?.onShowRecipesClicked();})
            } else {
                logoImage.visibility = View.VISIBLE
                showButton.text = resources.getString(R.string.button_text_show_random_recipes)
                showButton.setOnClickListener({ (activity as? MainActivity)?.onShowRandomClicked(); })
            }
        }
    }

    override fun trackScreen() {
        eutTracker.trackScreen_SearchBubbles()
    }

    fun requestClearState() {
        // Takes effect at the next onResume, not immediately.
        this.mustClearState = true
    }
}
