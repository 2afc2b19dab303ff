/*
 * Wires a button in activity_test to a BubbleViewLayout. Each click flips toggle and passes the
 * same one-element ApiFilter list to updateFilter, with the second list alternating between
 * holding "test" and being empty.
 */
package de.qualatra.essenundtrinken.activities

import android.os.Bundle
import android.view.View
import de.qualatra.essenundtrinken.EutActivity
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.components.BubbleViewLayout
import de.qualatra.essenundtrinken.structures.ApiFilter

class TestActivity : EutActivity() {

    /**
     * The lookup is lazy so it runs after setContentView in onCreate; reading it any earlier would
     * fail the cast.
     */
    val bubbleLayout by lazy { findViewById<View>(R.id.bubble_layout) as BubbleViewLayout }
    val button by lazy { findViewById<View>(R.id.test_button) }
    val items: ArrayList<ApiFilter> = arrayListOf(ApiFilter("test", "test", "", 1f))
    var toggle = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        button.setOnClickListener { onButtonClicked() }
    }

    override fun onResume() {
        super.onResume()
    }

    fun onButtonClicked() {
        toggle = !toggle
        if (toggle) {
            bubbleLayout.updateFilter(items, arrayListOf("test"))
        } else {
            bubbleLayout.updateFilter(items, arrayListOf())
        }
    }
}
