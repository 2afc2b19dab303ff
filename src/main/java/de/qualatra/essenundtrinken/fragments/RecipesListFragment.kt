/*
 * Lists recipes in a RecyclerView with pull-to-refresh and loads them through the session, either
 * by search or at random. reload() stores the filter, random flag and callback. It then either
 * ends loading at once (null filter) or starts a request. Each request's result ends the refresh,
 * pushes the recipe ids to the session history and assigns recipes. That assignment hands the list
 * to the adapter through updateData, which onResume also calls.
 */
package de.qualatra.essenundtrinken.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.qualatra.essenundtrinken.Constants
import de.qualatra.essenundtrinken.Eut
import de.qualatra.essenundtrinken.EutFragment
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.components.RecipeAdapter
import de.qualatra.essenundtrinken.structures.ApiRecipe

/**
 * Displays a list of recipes.
 */
open class RecipesListFragment : EutFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Every assignment runs updateData, so the loaders' empty list clears the screen while a
     * request is pending.
     */
    var recipes: Collection<ApiRecipe> = ArrayList()
        set(value) {
            field = value
            updateData()
        }
    /**
     * Null means no query: reload then requests nothing and only ends the refresh.
     */
    var filter: Collection<String>? = null
    var random = false
    /**
     * Set by reload and cleared by the next updateData that finds the list, so only the first
     * update after a reload jumps to the top.
     */
    var resetScroll = true
    var adSpec = Eut.adSpecResults
    var headerFactory: ((Context) -> View)? = null
    var afterLoadCallback: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_recipes_list, container, false)

        with((view.findViewById(R.id.recycler_view) as RecyclerView)) {
            setHasFixedSize(true)

            layoutManager = LinearLayoutManager(activity)
            // adSpec and headerFactory are read only here, so they must be set before the view is
            // created.
            adapter = RecipeAdapter(activity!!, spec = adSpec, headerFactory = headerFactory)

            (adapter as RecipeAdapter).onReloadClickHandler = { reload() }
        }

        with(view.findViewById(R.id.swipe_layout) as SwipeRefreshLayout) {
            setOnRefreshListener(this@RecipesListFragment)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        updateData()
    }

    open fun updateData() {
        // If the recipes setter runs before the view exists or after detaching, nothing is shown
        // until onResume calls this again.
        if (isAdded) {
            val list = view?.findViewById(R.id.recycler_view) as RecyclerView?
            if (list != null) {
                val recyclerViewAdapter = list.adapter as RecipeAdapter
                if (resetScroll) {
                    list.scrollToPosition(0)
                    resetScroll = false
                }
                recyclerViewAdapter.setRecipes(recipes, filter?.toTypedArray())
                // The logo appears only when the adapter ends up empty, for example when a search
                // returns zero recipes.
                if (recyclerViewAdapter.itemCount > 0) {
                    view?.findViewById<View>(R.id.logo_image)?.visibility = View.INVISIBLE
                } else {
                    view?.findViewById<View>(R.id.logo_image)?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onRefresh() {
        reload()
    }

    /**
     * Defaults reuse the last filter and random flag, so swipe-refresh and the adapter's reload
     * button repeat the last query. They pass no callback, which replaces any earlier one with
     * null.
     */
    fun reload(filter: Collection<String>? = this.filter,
               random: Boolean = this.random,
               callback: (() -> Unit)? = null) {
        this.filter = filter
        this.random = random
        this.afterLoadCallback = callback
        this.resetScroll = true

        if (filter == null) {
            endLoad()
        } else {
            if (random) {
                loadRandom(filter)
            } else {
                loadResults(filter)
            }
        }
    }

    private fun loadResults(filter: Collection<String>) {
        val numResults = Constants.DISPLAY_MAX_RECIPE_RESULT_ITEMS
        val history = eutSession.history.list

        recipes = ArrayList(0)

        eutSession.searchRecipes(filter, numResults, history) { recipes ->
            if (isAdded) {
                endLoad()

                // The ids go into history before display, so later requests receive them in the
                // history they send.
                eutSession.pushToHistory(recipes.mapTo(ArrayList<Int>(recipes.size)) { it.id })
                this.recipes = recipes
            }
        }
    }

    private fun loadRandom(filter: Collection<String>) {
        val numResults = Constants.DISPLAY_MAX_RECIPE_RESULT_ITEMS
        val history = eutSession.history.list

        recipes = ArrayList(0)

        eutSession.getRandomRecipes(filter, numResults, history) { recipes ->
            if (isAdded) {
                endLoad()

                eutSession.pushToHistory(recipes.map { it.id })
                this.recipes = recipes
            }
        }
    }

    private fun endLoad() {
        // Runs both for a null filter and after each result, firing the callback before the
        // spinner stops.
        afterLoadCallback?.invoke()
        (view?.findViewById(R.id.swipe_layout) as? SwipeRefreshLayout)?.isRefreshing = false
    }

    override fun trackScreen() {
        eutTracker.trackScreen_SearchResults()
    }
}
