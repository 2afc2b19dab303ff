/*
 * Checks how search text becomes ingredient tokens: normalizing what was typed, splitting it into
 * the finished tokens and the head still being typed, and replacing the tokens shown in the main
 * activity's search bar.
 */
package de.qualatra.essenundtrinken

import de.qualatra.essenundtrinken.activities.MainActivity
import de.qualatra.essenundtrinken.activities.MainActivity.Companion.getTokensWithHead
import de.qualatra.essenundtrinken.activities.MainActivity.Companion.normalizeTokenString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTokensTest {
    @Test
    fun normalizingTurnsTrailingCommaOrDotIntoTheDelimiterAndTidiesSpaces() {
        assertEquals("Eier + ", normalizeTokenString("Eier,"))
        // The missing space before Milch is added and the trailing dot becomes a delimiter, so the
        // result ends in " + ".
        assertEquals("Eier + Milch + ", normalizeTokenString("Eier +Milch ."))
        assertEquals("Eier + Milch", normalizeTokenString("Eier  +   Milch"))
        assertEquals("Eier ", normalizeTokenString("Eier "))
        assertEquals("", normalizeTokenString(" "))
    }

    @Test
    fun theHeadIsTheTextAfterTheLastDelimiter() {
        assertEquals(Pair("Ka", listOf("Eier", "Milch")), getTokensWithHead("Eier + Milch + Ka"))
        assertEquals(Pair("", listOf("Eier")), getTokensWithHead("Eier + "))
        assertEquals(Pair("Eier", emptyList<String>()), getTokensWithHead("Eier"))
    }

    @Test
    fun settingTokensKeepsTheOrderOfTheOnesStillThereAndAddsNewOnes() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.searchBar.searchText = "Eier + Milch + Mehl"
        // Matching ignores case, so "mehl" keeps the bar's spelling Mehl; Milch is dropped and the
        // new Butter goes last.
        main.setSearchTokens(listOf("mehl", "Butter", "Eier"))
        assertEquals("Eier + Mehl + Butter", main.searchBar.searchText)
        assertEquals(listOf("Eier", "Mehl", "Butter"), main.getSearchTokens())
    }
}
