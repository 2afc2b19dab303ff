/*
 * Shows the recipes on the buying list and lets the user remove one or share the buying list of
 * the recipe shown just above the floating share button. onCreateView inflates the layout and
 * builds the inner Helper, which connects the recycler, adapter and share button. onResume refills
 * the list from the session, and onPause saves the session. A removal updates the session, saves
 * it and refills the list through the same updateData path.
 */
package de.qualatra.essenundtrinken.fragments

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.qualatra.essenundtrinken.EutActivity
import de.qualatra.essenundtrinken.EutFragment
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.components.BuyingListAdapter
import de.qualatra.essenundtrinken.components.ShareHelper
import de.qualatra.essenundtrinken.structures.ApiRecipe

class TabsFragmentPageBuyingList : EutFragment() {

    /**
     * Null until onCreateView runs, so the safe call in onResume skips the refresh when no view
     * exists yet.
     */
    private var helper: Helper? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val inflatedView = inflater.inflate(R.layout.fragment_buying_list, container, false)
        helper = Helper(inflatedView)
        return helper?.view
    }

    override fun onResume() {
        super.onResume()
        helper?.updateData()
    }

    override fun onPause() {
        super.onPause()
        eutSession.save()
    }

    override fun trackScreen() {
        eutTracker.trackScreen_BuyingList()
    }

    inner class Helper(val view: View) {

        /**
         * The lazy lookups run on first use; for recyclerView and shareButton that is the init
         * block, during onCreateView.
         */
        val recyclerView: RecyclerView by lazy { view.findViewById(R.id.recycler_view) as RecyclerView }
        val shareButton: FloatingActionButton by lazy { view.findViewById(R.id.share_button) as FloatingActionButton }
        val logoImage by lazy { view.findViewById<View>(R.id.logo_image) }
        /**
         * activity!! throws if the fragment is detached when the adapter is first touched, which
         * happens in init.
         */
        val adapter: BuyingListAdapter by lazy { BuyingListAdapter(activity!!) }

        init {
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.adapter = adapter

            shareButton.setOnClickListener { onShareClicked(it) }
        }

        /**
         * Event handler for share-button click event. Checks which recipe is under
         * the share button and shares its buying list via regular Android intents
         *
         * @param view the share button
         */
        fun onShareClicked(view: View) {
            var recipe: ApiRecipe? = null
            // An empty recycler gives -1, so the range 0..-1 runs no passes, recipe stays null and
            // nothing is shared.
            val lastChild = recyclerView.childCount - 1
            val shareButtonCoor = intArrayOf(0, 0)
            val viewCoor = intArrayOf(0, 0)
            shareButton.getLocationOnScreen(shareButtonCoor)
            for (i in 0..lastChild) {
                val child = recyclerView.getChildAt(i)
                child.getLocationOnScreen(viewCoor)
                // Each child whose top edge lies above the button's top overwrites recipe, so the
                // last match in child order wins. With tops at 100, 400 and 700 and the button at
                // 650, the child at 400 is picked.
                if (viewCoor[1] < shareButtonCoor[1]) {
                    val childPosition = recyclerView.getChildAdapterPosition(child)
                    recipe = adapter.getItem(childPosition)
                }
            }
            if (null != recipe)
                shareList(recipe)
        }

        fun shareList(recipe: ApiRecipe) {
            val context = activity!!
            val shareTitle = "Einkaufsliste teilen"
            // The callback gets the chosen service and intent, logs the share only when the host
            // is an EutActivity and starts the intent in every case.
            ShareHelper.share(context, shareTitle, "", recipe.buyingListShareText(context)) { service, intent ->
                if (context is EutActivity)
                    context.eutTracker.trackShareButtonBuyingList(service)
                context.startActivity(intent)
            }
        }


        /**
         * Event handler for remove button clicked event of [recipe]. Removes the recipe
         * from the buying list, saves the session and refreshes the list
         **/
        fun onRemoveClicked(recipe: ApiRecipe) {
            eutSession.removeFromBuyingList(recipe.id)
            eutSession.save()
            updateData()
        }

        /**
         * Update the data summary and the listview with the recipes of the buying list
         */
        fun updateData() {

            // updateData runs from onResume and from removals, and the adapter's lazy creation
            // needs an attached activity.
            if (!this@TabsFragmentPageBuyingList.isAdded) return
            val buyingListRecipes = eutSession.recipes.fromIdsByTitle(eutSession.buyingMarks.list)

            // Reassigned on each refresh so that row removals go back to onRemoveClicked.
            adapter.onRemoveItem = { onRemoveClicked(it) }
            adapter.setRecipes(buyingListRecipes)

            // With no rows, the logo shows and the share button is GONE, taking no layout space.
            // Otherwise the logo is INVISIBLE and keeps its space.
            if (adapter.getRecordCount() > 0) {
                logoImage.visibility = View.INVISIBLE
                shareButton.visibility = View.VISIBLE
            } else {
                logoImage.visibility = View.VISIBLE
                shareButton.visibility = View.GONE
            }
        }
    }
}
