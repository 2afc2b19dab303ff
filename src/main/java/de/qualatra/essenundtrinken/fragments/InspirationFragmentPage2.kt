/*
 * Fills the second inspiration page with rows built from a selection of cookery filters, followed
 * by a "more" row that opens a dialog listing a second selection. On resume, the selections are
 * drawn from the session's cookery list only while `options` is empty. Otherwise the kept
 * selection is drawn again into the freshly inflated layout. Every tap on a row or dialog entry
 * sends the option's name to MainActivity. The fragment also reloads its ad container on each
 * resume and offers one parallax background layer.
 */
package de.qualatra.essenundtrinken.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenronia.components.GujAdContainer
import de.qualatra.essenundtrinken.Constants
import de.qualatra.essenundtrinken.EutFragment
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.activities.MainActivity
import de.qualatra.essenundtrinken.components.ListItem
import de.qualatra.essenundtrinken.extensions.takeRandom
import de.qualatra.essenundtrinken.structures.ApiFilter

class InspirationFragmentPage2: EutFragment(), WithParallaxEffect {

    var adContainer: GujAdContainer? = null
    val maxItems = Constants.DISPLAY_MAX_INSPIRATION_ITEMS
    val maxItemsForDialog = Constants.DISPLAY_MAX_INSPIRATION_DIALOG_ITEMS
    var parallaxView: View? = null

    override fun onTabOpened() {
    }

    @SuppressWarnings("deprecation")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_inspiration_page2, container, false) as ViewGroup
        parallaxView = v.findViewById(R.id.parallax_background)
        adContainer = v.findViewById(R.id.ad_container) as GujAdContainer
        return v
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        if (adContainer != null) {
            adContainer?.reload()
        }

        // An empty `options` means nothing has been drawn yet, or the draw gave nothing, so a new
        // draw is made. Otherwise the earlier selection is reused, because `onCreateView` inflates
        // a layout with no option rows.
        if (options.isEmpty()) {
            queryForOptions();
        } else {
            updateOptions();
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The index is ignored because the layer count is 1. Returning null once the fragment is
     * detached keeps parallax callers from moving a view that is no longer shown.
     */
    override fun getParallaxLayer(index: Int): View? {
        if (isAdded) {
            return parallaxView
        }
        return null
    }

    override fun getParallaxLayerCount(): Int = 1


    var options: Collection<ApiFilter> = ArrayList()
    var dialogOptions: Collection<ApiFilter> = ArrayList()



    /**
     * Only the option name carries data; the first argument is always an empty string.
     */
    fun onOptionClicked(option: String) {
        (activity as MainActivity).onInspirationOptionClicked("", option)
    }

    fun onChooseCookingClicked() {
        val optionsArray = dialogOptions.map { it.name }.toTypedArray()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(resources.getString(R.string.inspiration_page2_title_text))
        // `which` indexes `optionsArray`, whose order matches `dialogOptions`.
        builder.setItems(optionsArray) {
            dialog, which -> onOptionClicked(optionsArray[which])
        }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
    }

    private fun updateOptions() {
        // `getView()` is null before `onCreateView` or after the view is destroyed, and then
        // nothing is built.
        val container = getView()?.findViewById(R.id.options_list) as ViewGroup?
        if (container != null) {
            // Clearing first keeps repeated resumes from stacking duplicate rows.
            container.removeAllViews()
            for (option in options) {
                container.addView(ListItem.create(activity!!, {
                    it.text = option.name
                    it.onClick = fun (item: ListItem) = onOptionClicked(item.data.text)
                    it.icon = null
                    it.icon2 = null
                    it.divider = false
                }))
            }
            // This trailing row opens the dialog, which lists `dialogOptions` rather than
            // `options`.
            container.addView(ListItem.create(activity!!, {
                it.text = resources.getString(R.string.inspiration_page2_more_text)
                it.onClick = fun (_: ListItem) = onChooseCookingClicked()
                it.icon = null
                it.icon2 = R.drawable.ic_keyboard_arrow_down_36dp_dark
                it.divider = false
            }
            ))
        }
    }

    private fun queryForOptions() {
        // The two collections are drawn separately from the same list, so they are not coordinated
        // with each other.
        options = eutSession.cookeries.list.takeRandom(maxItems)
        dialogOptions = eutSession.cookeries.list.takeRandom(maxItemsForDialog)
        updateOptions()
    }

    override fun trackScreen() {
        eutTracker.trackScreen_Inspiration2()
    }
}
