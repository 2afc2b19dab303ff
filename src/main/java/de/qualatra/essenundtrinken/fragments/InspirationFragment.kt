/*
 * Hosts a two-page vertical pager that gives each page parallax offsets while it scrolls and lets
 * the visible page report screen tracking. The inner Helper is built from the inflated layout, and
 * its init connects the pager to a lazily built adapter (page1 at index 0, page2 at index 1) and
 * registers Helper as the page-change listener.
 */
package de.qualatra.essenundtrinken.fragments

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.qualatra.essenundtrinken.EutFragment
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.components.ListPagerAdapter
import de.qualatra.essenundtrinken.components.VerticalViewPager

class InspirationFragment : EutFragment() {

    /**
     * Set on the first onCreateView and never cleared, so later onCreateView calls return the same
     * view instead of inflating a new one.
     */
    private var holder : Helper? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        holder = holder ?: Helper(inflater.inflate(R.layout.fragment_inspiration, container, false))
        return holder?.view
    }

    override fun onResume() {
        super.onResume()
        holder?.onResume()
    }

    override fun trackScreen() {
        eutTracker.trackScreen_HomeForInfOnline()

        // The home screen is tracked on every call, and the page screen comes from the visible
        // page once Helper exists. Before that, Inspiration1 is reported.
        if (holder != null) {
            holder?.trackScreen()
        } else {
            eutTracker.trackScreen_Inspiration1()
        }
    }

    inner class Helper(val view: View) : ViewPager.OnPageChangeListener {

        val pager: VerticalViewPager by lazy { view.findViewById(R.id.vertical_view_pager) as VerticalViewPager }
        val page1 by lazy { InspirationFragmentPage1() }
        val page2 by lazy { InspirationFragmentPage2() }

        val adapter: ListPagerAdapter by lazy {
            ListPagerAdapter(childFragmentManager).apply {
                addFragment(page1, context!!.getString(R.string.app_name))
                addFragment(page2, context!!.getString(R.string.app_name))
            }
        }

        init {
            pager.clipChildren = false
            pager.clipToPadding = false
            pager.adapter = adapter
            pager.setOnPageChangeListener(this)
        }

        // Shift each page's parallax layers by its distance from the current scroll position
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Each page gets (position - i) * height + positionOffsetPixels. For example, height
            // 1000, position 0 and offset 300 give page 0 the value 300 and page 1 the value -700.
            val height = view.height
            (0 until  adapter.count).forEach { i ->
                val fragment = adapter.getItem(i)
                (fragment as? WithParallaxEffect)?.updateParallaxEffect(((position - i) * height + positionOffsetPixels).toFloat())
            }
        }

        override fun onPageScrollStateChanged(state: Int) {  }

        /**
         * Runs each time the pager settles on a new page, so every swipe reports the newly shown
         * page.
         */
        override fun onPageSelected(position: Int) {
            trackScreen()
        }

        fun onResume() {
            page2.adContainer?.reload()
        }

        fun trackScreen() {
            val fragment = adapter.fragments[pager.currentItem]
            if (fragment is EutFragment) {
                fragment.trackScreen()
            }
        }

    }
}
