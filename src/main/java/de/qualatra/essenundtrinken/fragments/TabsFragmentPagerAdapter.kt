/*
 * Builds the main tab pager from seven fragments, passing each one with a title read from string
 * resources to addFragment. The calls run in a fixed sequence, from inspiration through to
 * privacy. The context is kept as a property and is used here to resolve the titles.
 */
package de.qualatra.essenundtrinken.fragments

import android.content.Context
import android.support.v4.app.FragmentManager
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.components.ListPagerAdapter

class TabsFragmentPagerAdapter(fm: FragmentManager, val context: Context): ListPagerAdapter(fm) {
    init {
        addFragment(InspirationFragment(),context.getString(R.string.tab_title_inspiration))
        addFragment(TabsFragmentPageOurTip(), context.getString(R.string.tab_title_tip))
        addFragment(TabsFragmentPageFavourites(), context.getString(R.string.tab_title_recipes))
        addFragment(TabsFragmentPageHistory(), context.getString(R.string.tab_title_recent))
        addFragment(TabsFragmentPageBuyingList(), context.getString(R.string.tab_title_buying_list))
        addFragment(TabsFragmentPageLegal(), context.getString(R.string.tab_title_legal))
        addFragment(TabsFragmentPagePrivacy(), context.getString(R.string.tab_title_privacy))
    }
}
