/*
 * Feeds a RecyclerView with saved recipes interleaved with ad slots placed by AdapterWithAds
 * specs. onCreateViewHolder builds an ad container for each banner view type and an inflated
 * BuyingListViewHolder for anything else. onBindViewHolder reloads ads, or fills recipe rows and
 * wires their delete button to onRemoveItem. Data arrives only through setRecipes; until then
 * getRecordCount reports zero records.
 */
package de.qualatra.essenundtrinken.components

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.fenronia.components.AdapterWithAds
import com.fenronia.components.GujAdContainer
import de.qualatra.essenundtrinken.Eut
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.structures.ApiRecipe

class BuyingListAdapter(
		val context: Activity,
		val spec: Array<AdapterWithAds.Spec> = Eut.adSpecBuyingList)
	: AdapterWithAds<RecyclerView.ViewHolder>(spec) {

	/**
	 * Zero before setRecipes has run, so only ad slots can be shown.
	 */
	override fun getRecordCount(): Int {
		return data?.size ?: 0
	}

	fun createAdViewHolder(position: Int): GujAdContainer.Holder {
		val id = context.getString(R.string.ad_id_default)
		val result = GujAdContainer.Holder(GujAdContainer(context))
		// The ad unit string joins the default id, the slot position and the literal "no",
		// separated by commas.
		result.view.adUnit = "$id,$position,no"
		return result
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
			when (viewType) {
				Eut.VIEW_TYPE_TOP_BANNER -> createAdViewHolder(Eut.AD_TOP_POSITION)
				Eut.VIEW_TYPE_MID_BANNER1 -> createAdViewHolder(Eut.AD_MID1_POSITION)
				Eut.VIEW_TYPE_MID_BANNER2 -> createAdViewHolder(Eut.AD_MID2_POSITION)
				Eut.VIEW_TYPE_BOTTOM_BANNER -> createAdViewHolder(Eut.AD_BOTTOM_POSITION)
				Eut.VIEW_TYPE_PRESENTER -> createAdViewHolder(Eut.AD_PRESENTER_POSITION)
				else -> {
					val view = LayoutInflater.from(parent.context)
							.inflate(R.layout.fragment_buying_list_item, parent, false) as ViewGroup
					BuyingListViewHolder(view)
				}
			}


	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		if (holder is BuyingListViewHolder) {
			val item = getItem(position)
			if (item != null) {
				holder.updateView(item)
				holder.mainLayout.tag = position

				holder.deleteButton.setClickable(true)
				// The listener captures this item, so a rebound holder removes the recipe it
				// currently shows.
				holder.deleteButton.setOnClickListener {
					onRemoveItem?.invoke(item)
				}
			}
		} else if (holder is GujAdContainer.Holder) {
			holder.view.reload()
		}

	}

	/**
	 * Left null, delete taps do nothing; the adapter itself never changes data on removal.
	 */
	var onRemoveItem: ((ApiRecipe) -> Unit)? = null

	private var data: Array<ApiRecipe>? = null

	fun setRecipes(recipes: Collection<ApiRecipe>) {
		this.data = recipes.toTypedArray()
		notifyDataSetChanged()
	}

	/**
	 * Maps an adapter position, which also counts ad slots, to a record index; a null or
	 * out-of-range position yields null.
	 */
	fun getItem(position: Int?): ApiRecipe? {
		if (position == null) return null
		val i = getRecordIndexFromPosition(position)
		return data?.getOrNull(i)
	}

}
