/*
 * Tests the search bar in MainActivity. Focusing the input opens the search fragment, which first
 * offers four suggestions and a random-recipes button. Typing replaces the suggestions with
 * autocompletes. A comma becomes the " + " separator, and later autocompletes depend on the tokens
 * before it. Submitting, clicking an autocomplete or a voice result each open the bubbles
 * fragment. Without a network, focusing the input shows a dialog and the search stays closed.
 */
package de.qualatra.essenundtrinken

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.components.ListItem
import de.qualatra.essenundtrinken.fragments.BubblesFragment
import de.qualatra.essenundtrinken.fragments.SearchFragment
import de.qualatra.essenundtrinken.launchApp
import de.qualatra.essenundtrinken.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SearchBarTest {
    @Test
    fun emptyInputSuggestsTypingAutocompletesDelimiterContinuesAndSubmitOpensBubbles() {
        val main = launchApp()
        val input = main.findViewById<EditText>(R.id.search_input)
        input.requestFocus()
        assertTrue(main.currentFragment is SearchFragment)
        // Suggestions load asynchronously; null means they have not arrived yet.
        runUntil { main.searchBar.suggestions != null }
        assertEquals(4, main.searchBar.suggestions!!.size)
        assertEquals(listOf("Zufällige Rezepte zeigen"), main.searchBar.buttons!!.map { it.text })

        // Lowercase "kart" still completes to Kartoffeln, and the suggestions are cleared once
        // text is typed.
        input.setText("kart")
        runUntil { main.searchBar.autocompletes != null }
        assertEquals(listOf("Kartoffeln"), main.searchBar.autocompletes!!.map { it.text })
        assertEquals(null, main.searchBar.suggestions)

        // The comma is rewritten in place. The next autocompletes take Kartoffeln into account,
        // offering Sahne but not Nudeln.
        input.setText("Kartoffeln,")
        assertEquals("Kartoffeln + ", input.text.toString())
        runUntil { main.searchBar.autocompletes?.any { it.text == "Sahne" } == true }
        assertFalse(main.searchBar.autocompletes!!.any { it.text == "Nudeln" })

        // Submitting keeps only complete tokens, so the empty head after the separator is not a
        // token.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(main.currentFragment is BubblesFragment)
        assertEquals(listOf("Kartoffeln"), main.getSearchTokens())
    }

    @Test
    fun clickingAnAutocompleteReplacesTheHeadAndOpensTheBubbles() {
        val main = launchApp()
        val input = main.findViewById<EditText>(R.id.search_input)
        input.requestFocus()
        // Only the last token, "kar", is completed.
        input.setText("Eier + kar")
        runUntil { main.searchBar.autocompletes != null }
        val row = main.findViewById<ViewGroup>(R.id.search_autocomplete_list).getChildAt(0) as ListItem
        assertEquals("Kartoffeln", row.textView.text.toString())
        row.performClick()
        // The head is replaced and a separator is appended, while the earlier token Eier stays.
        assertEquals("Eier + Kartoffeln + ", main.searchBar.searchText)
        assertTrue(main.currentFragment is BubblesFragment)
    }

    @Test
    fun voiceRecognitionResultBecomesTheSearch() {
        val main = launchApp()
        // Registers an activity for speech recognition so the right button's intent resolves.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "voice"; name = "Voice" } })
        main.findViewById<View>(R.id.right_button).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        // Of the returned alternatives, only the first becomes the search text.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Spinat", "Spinnat")))
        assertEquals("Spinat", main.searchBar.searchText)
        assertTrue(main.currentFragment is BubblesFragment)
    }

    @Test
    fun offlineTheSearchSaysSoAndStaysClosed() {
        val main = launchApp()
        // The network is cleared after launch, so only the focus step meets the offline state.
        shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        main.findViewById<EditText>(R.id.search_input).requestFocus()
        assertEquals("Keine Internetverbindung", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertFalse(main.currentFragment is SearchFragment)
    }
}
