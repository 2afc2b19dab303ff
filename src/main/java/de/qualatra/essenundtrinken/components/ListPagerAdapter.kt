/*
 * Serves pages to a view pager from two parallel lists: addFragment appends a fragment and its
 * title together, so index i yields both the page and its tab title, and the page count is the
 * fragment count.
 */
package de.qualatra.essenundtrinken.components

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

open class ListPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
    val fragments: ArrayList<Fragment> = ArrayList();
    val fragmentTitles: ArrayList<String> = ArrayList();

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        fragmentTitles.add(title)
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): String {
        return fragmentTitles[position];
    }
}
