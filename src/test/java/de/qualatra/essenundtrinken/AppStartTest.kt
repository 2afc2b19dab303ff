/*
 * Boots the app from its launcher intent through launchApp and checks the tab strip of the resumed
 * MainActivity.
 */
package de.qualatra.essenundtrinken

import android.support.design.widget.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherShowsMainActivityWithItsSevenTabs() {
        val main = launchApp()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        // Titles are read by index from 0 to tabCount - 1, so the comparison checks their order
        // and that there is no extra tab.
        assertEquals(listOf("Inspiration", "Unser Tipp", "Meine Rezepte", "Zuletzt gesehen", "Einkaufsliste", "Impressum", "Datenschutz"),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }
}
