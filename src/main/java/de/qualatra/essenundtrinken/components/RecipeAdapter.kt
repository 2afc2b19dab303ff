/*
 * Feeds a RecyclerView with recipe rows, ad banners, an optional header and a reload button. When
 * a header factory is given, the header takes adapter position 0, and every other position is
 * shifted down by one before AdapterWithAds resolves its view type or record index. setRecipes
 * swaps in new data and ad keywords, then rebinds everything. Each bound row keeps its adapter
 * position in its tag, which the click listener reads to open that recipe's detail screen.
 */
package de.qualatra.essenundtrinken.components

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.fenronia.components.AdapterWithAds
import com.fenronia.components.GujAdContainer

import de.qualatra.essenundtrinken.Eut
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.activities.RecipeDetailsActivity
import de.qualatra.essenundtrinken.structures.ApiRecipe

/**
 * Passing a null headerFactory means no header row; spec goes straight to the ad-aware base
 * adapter.
 */
class RecipeAdapter(val context: Activity, spec: Array<AdapterWithAds.Spec> = arrayOf(),
                    val headerFactory: ((context: Context) -> View)?
) : AdapterWithAds<RecyclerView.ViewHolder>(spec) {

    /**
     * Stays null until setRecipes runs, so getRecordCount reports 0 before then.
     */
    private var data: Array<ApiRecipe>? = null

    /**
     * Passed to every ad reload on bind; when null, ads reload without keywords.
     */
    private var keywords: Array<String>? = null

    var onReloadClickHandler: () -> Unit = {}

    /**
     * When true, the tapped adapter position is added to the detail intent.
     */
    var annotateIndexOnSelect = true

    val hasHeader = headerFactory != null
    /**
     * With a header, adapter position 3 becomes position 2 for the base class.
     */
    val headerOffset = if (hasHeader) 1 else 0

    fun createAdViewHolder(position: Int): GujAdContainer.Holder {
        val adId = context.getString(R.string.ad_id_default)
        // Each slot gets one comma-joined string made of the default ad id, the slot position and
        // a fixed suffix.
        val ad = GujAdContainer(context, "$adId,$position,no")
        return GujAdContainer.Holder(ad)
    }

    override fun getRecordCount() =
            if (data == null) 0 else data!!.size

    override fun getItemCount(): Int {
        return super.getItemCount() + headerOffset
    }

    override fun getItemViewType(position: Int): Int {
        if (position < headerOffset) return Eut.VIEW_TYPE_HEADER
        return super.getItemViewType(position - headerOffset)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each banner view type gets a fresh ad container bound to its fixed slot position.
        if (viewType == Eut.VIEW_TYPE_TOP_BANNER) return createAdViewHolder(Eut.AD_TOP_POSITION)
        if (viewType == Eut.VIEW_TYPE_MID_BANNER1) return createAdViewHolder(Eut.AD_MID1_POSITION)
        if (viewType == Eut.VIEW_TYPE_MID_BANNER2) return createAdViewHolder(Eut.AD_MID2_POSITION)
        if (viewType == Eut.VIEW_TYPE_BOTTOM_BANNER) return createAdViewHolder(Eut.AD_BOTTOM_POSITION)
        if (viewType == Eut.VIEW_TYPE_PRESENTER) return createAdViewHolder(Eut.AD_PRESENTER_POSITION)

        if (viewType == Eut.VIEW_TYPE_HEADER) {
            // The header type only occurs when hasHeader is true, so the factory is non-null here.
            var view = headerFactory!!(parent.context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) view.setClipToOutline(true)
            // A plain holder, so tapping the header does not reload.
            return object : RecyclerView.ViewHolder(view) {}
        }

        if (viewType == Eut.VIEW_TYPE_BOTTOM_BUTTON) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_recipes_reload_button, parent, false) as ViewGroup
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setClipToOutline(true)
            }
            return ReloadViewHolder(view)
        }

        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_recipes_list_item, parent, false) as ViewGroup

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setClipToOutline(true)
        }
        val holder = RecipeViewHolder(view)
        // The listener is attached once, but it reads the position from the tag set on each bind,
        // so a recycled holder opens the recipe it currently shows.
        holder.mainLayout.setOnClickListener(ShowRecipeClickListener(holder))
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RecipeViewHolder) {
            // getItem yields null if no data is set or the index is out of range; the row is then
            // skipped.
            val recipe = getItem(position) ?: return
            holder.setViewModel(recipe)
            // This stores the full adapter position, header included; getItem removes the offset
            // again on click.
            holder.mainLayout.tag = position
        } else if (holder is GujAdContainer.Holder) {
            // Ads reload on every bind, using the keywords from the last setRecipes call.
            if (keywords != null) holder.view.reload(keywords = keywords!!)
            else holder.view.reload()
        } else if (holder is ReloadViewHolder) {
            holder.itemView.setOnClickListener { v: View ->
                onReloadClickHandler()
            }
        }
    }


    fun setRecipes(recipes: Collection<ApiRecipe>, keywords: Array<String>? = null) {
        this.keywords = keywords
        // The collection is copied into an array, and notifyDataSetChanged rebinds every visible
        // row.
        this.data = recipes.toTypedArray()
        this.notifyDataSetChanged()
    }


    fun getItem(position: Int?): ApiRecipe? {
        if (position == null) return null
        // getOrNull turns a negative or too-large index into null instead of throwing.
        val idx = getRecordIndexFromPosition(position - headerOffset)
        return data?.getOrNull(idx)
    }

    inner class ShowRecipeClickListener(val holder: RecipeViewHolder) : View.OnClickListener {
        override fun onClick(v: View) {
            // If the tag is missing or not an Int, position is null, getItem returns null and the
            // tap is ignored.
            val position = v.tag as? Int
            val recipe = getItem(position) ?: return
            val opt: Bundle?
            val intent = if (annotateIndexOnSelect) {
                RecipeDetailsActivity.buildIntent(context, recipe.id, position)
            } else {
                RecipeDetailsActivity.buildIntent(context, recipe.id)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The thumbnail is shared with the detail screen under the transition name
                // "image".
                val optionCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(context, holder.imageView, "image")
                opt = optionCompat.toBundle()
                context.startActivity(intent, opt)
            } else {
                context.startActivity(intent)
            }
        }
    }

    /**
     * Exists only as a distinct type, so onBindViewHolder can recognise the reload row and attach
     * its handler.
     */
    inner class ReloadViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
