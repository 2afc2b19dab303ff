/*
 * Shows today's recommended recipes as a header, one large card and rows of two small cards,
 * reloaded on each resume and on pull-to-refresh. refresh asks eutSession for the recipes, keeps
 * at most seven, assigns them to recipes and stops the spinner. The setter of recipes rebuilds the
 * whole list through updateData. Each card stores its index in recipes as its tag, and
 * ShowRecipeClickListener maps that tag back to a recipe to open its details screen.
 */
package de.qualatra.essenundtrinken.fragments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import de.qualatra.essenundtrinken.EutFragment
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.activities.RecipeDetailsActivity
import de.qualatra.essenundtrinken.components.RecipeViewHolder
import de.qualatra.essenundtrinken.components.TipHeaderView
import de.qualatra.essenundtrinken.extensions.setVisibleElseGone
import de.qualatra.essenundtrinken.structures.ApiRecipe

class TabsFragmentPageOurTip : EutFragment(), SwipeRefreshLayout.OnRefreshListener {

    private val maximumNumberOfRecipesToShow = 7
    /**
     * Every assignment rebuilds the views. Before the view exists, recipeListLayout is null, so
     * updateData then does nothing.
     */
    var recipes: List<ApiRecipe> = emptyList()
        set(value) {
            field = value
            updateData()
        }

    /**
     * These getters look the view up on each access and return null when there is no view, so
     * every caller uses safe calls.
     */
    val refreshLayout: SwipeRefreshLayout?
        get() = view?.findViewById(R.id.swipe_layout) as? SwipeRefreshLayout

    val recipeListLayout: LinearLayout?
        get() = view?.findViewById(R.id.recipe_list_layout) as? LinearLayout

    val logoImageView: ImageView?
        get() = view?.findViewById(R.id.logo_image) as? ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_our_tip, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        refreshLayout?.setOnRefreshListener(this)
    }

    override fun onResume() {
        super.onResume()

        refresh()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun trackScreen() {
        eutTracker.trackScreen_OurTip()
    }

    fun refresh() {
        eutSession.getRecipesOfTheDay {
            it ->
            recipes = it.take(maximumNumberOfRecipesToShow)
            refreshLayout?.setRefreshing(false)
        }
    }

    override fun onRefresh() {
        refresh()
    }

    fun updateData() {
        recipeListLayout?.apply {
            // Clear list
            removeAllViews()
            // Display logo if there is no content
            logoImageView?.setVisibleElseGone(recipes.isEmpty())
            // Build new list
            // --- Add tip header
            addView(TipHeaderView(this@TabsFragmentPageOurTip.context!!, null))
            // --- Add big card
            recipes.firstOrNull()?.let {
                addView(createRecipeView(this, it, false))
            }
            // --- Add smaller cards
            val left: List<ApiRecipe> = recipes.drop(1).filterIndexed({ i, recipe -> i % 2 == 0 })
            val right: List<ApiRecipe> = recipes.drop(1).filterIndexed({ i, recipe -> i % 2 == 1 })
            val pairs: List<Pair<ApiRecipe, ApiRecipe>> = left.zip(right)
            // ------ Get layout parameters
            val margin = this@TabsFragmentPageOurTip.resources.getDimensionPixelSize(R.dimen.pad_1x)
            // Weight 1 in a row with weightSum 2 splits the width equally between the two cards.
            // The card's half margin plus the row's half side margin gives a full pad_1x at the
            // outer edges.
            val recipeLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                setMargins(margin / 2, margin / 2, margin / 2, margin / 2)
            }
            val rowLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(margin / 2, 0, margin / 2, 0)
            }
            // ------ Create rows, add recipe cards
            for (pair in pairs) {
                val rowLayout = createRow()
                addView(rowLayout, rowLayoutParams)
                rowLayout.addView(createRecipeView(rowLayout, pair.first, true), recipeLayoutParams)
                rowLayout.addView(createRecipeView(rowLayout, pair.second, true), recipeLayoutParams)
            }
        }
    }

    fun createRow(): ViewGroup {
        return LinearLayout(context, null).apply {
            orientation = LinearLayout.HORIZONTAL
            weightSum = 2f
        }
    }

    fun createRecipeView(parent: ViewGroup, recipe: ApiRecipe, smallVariant: Boolean): View {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_recipes_list_item, parent, false) as ViewGroup
        // indexOf matches by equality, so equal recipes all get the index of the first match.
        view.tag = recipes.indexOf(recipe)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.clipToOutline = true
        }
        val holder = RecipeViewHolder(view)
        holder.smallVariant = smallVariant
        holder.setViewModel(recipe)
        holder.mainLayout.setOnClickListener(ShowRecipeClickListener(holder))
        return holder.itemView
    }

    inner class ShowRecipeClickListener(val holder: RecipeViewHolder) : View.OnClickListener {
        override fun onClick(v: View) {
            // Returns quietly if the tag is not an Int or the index is outside the current
            // recipes.
            val i: Int = v.tag as? Int ?: return
            val item: ApiRecipe = recipes.getOrNull(i) ?: return
            val intent: Intent = RecipeDetailsActivity.buildIntent(context!!, item.id)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and later, the card image is shared with the details screen under the
                // transition name "image".
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, holder.imageView, "image")
                context!!.startActivity(intent, options.toBundle())
            } else {
                context!!.startActivity(intent)
            }
        }
    }

}
