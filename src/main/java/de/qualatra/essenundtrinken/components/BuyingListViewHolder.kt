/*
 * Shows one recipe as a list row: it sets the title and quantity text, shows the image only for a
 * non-blank URL, and rebuilds one ingredient row per item across all ingredient groups. Ingredient
 * rows come from a pool of holders, so each rebind first empties the container into that pool and
 * then draws from it. Holders are found again through the tag on their root view.
 */
package de.qualatra.essenundtrinken.components

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.extensions.loadImage
import de.qualatra.essenundtrinken.structures.ApiRecipe

class BuyingListViewHolder(itemView: ViewGroup) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each lazy lookup runs once, on first access, and is then cached for the life of the holder.
     */
    val mainLayout by lazy { itemView.findViewById<ViewGroup>(R.id.main_layout) }
    val imageView by lazy { itemView.findViewById<ImageView>(R.id.image_view) }
    val titleText by lazy { itemView.findViewById<TextView>(R.id.title_text) }
    val subtitleText by lazy { itemView.findViewById<TextView>(R.id.subtitle_text) }
    val ingredientsContainer by lazy { itemView.findViewById<ViewGroup>(R.id.ingredient_list_container) }
    val inflater by lazy { LayoutInflater.from(itemView.context) }
    val deleteButton by lazy { itemView.findViewById<View>(R.id.delete_button) }

    /**
     * Pool of detached ingredient holders: recycleIngredientItems fills it and nextIngredientItem
     * takes from its front.
     */
    val recycledIngredientItems = ArrayList<BuyingListIngredientViewHolder>()

    var recipe: ApiRecipe? = null

    fun updateView(recipe: ApiRecipe) {
        this.recipe = recipe
        titleText.text = recipe.title
        subtitleText.text = recipe.quantityText
        // Hidden first so a reused row whose new recipe has a blank URL does not keep the earlier
        // recipe's image; setImageByUrl makes it visible again.
        imageView.visibility = View.GONE
        with(recipe.image_url) {
            if (isNotBlank()) {
                setImageByUrl(this)
            }
        }
        // Must run before rows are added, or the previous recipe's rows would stay in the
        // container and their holders would never return to the pool.
        recycleIngredientItems()
        recipe.ingredientGroups.forEach {
            it.items.forEach {
                val childHolder = nextIngredientItem()
                ingredientsContainer.addView(childHolder.itemView)
                childHolder.setViewModel(recipe, it)
            }
        }
    }

    fun setImageByUrl(url: String) {
        imageView.visibility = View.VISIBLE
        loadImage(itemView.context, url, imageView, { request, _ ->
            request.placeholder(R.drawable.placeholder)
                    .resize(100, 100)
                    .centerCrop()
        })
    }

    // Clears the current ingredient rows and keeps their holders for reuse.
    fun recycleIngredientItems() {
        val lastIndex = ingredientsContainer.childCount - 1
        if (lastIndex >= 0) {
            (0..lastIndex).forEach { i ->
                val child = ingredientsContainer.getChildAt(i)
                with(child.tag) {
                    if (this is BuyingListIngredientViewHolder) {
                        // A holder enters the pool at most once, so it cannot be handed out twice.
                        if (!recycledIngredientItems.contains(this)) {
                            clear()
                            recycledIngredientItems.add(this)
                        }
                    }
                }
            }
        }
        // Children without a holder tag are removed but not pooled.
        ingredientsContainer.removeAllViews()
    }

    fun nextIngredientItem(): BuyingListIngredientViewHolder {
        if (recycledIngredientItems.size > 0) {
            // With 3 pooled holders and 5 ingredient items, the first 3 calls reuse holders and
            // the other 2 inflate new views.
            return recycledIngredientItems.removeAt(0)
        }
        // The parent supplies layout params, but attachToRoot is false because updateView adds the
        // view itself.
        val view = inflater.inflate(R.layout.fragment_buying_list_item_ingredient, ingredientsContainer, false)
        val viewHolder = BuyingListIngredientViewHolder(view as ViewGroup)
        // The tag is what lets recycleIngredientItems find this holder again.
        view.tag = viewHolder
        return viewHolder
    }
}
