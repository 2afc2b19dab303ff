/*
 * Shows legal text with two collapsible sections, privacy and terms, that act as an accordion.
 * Each header toggles its own text and collapses the other one, and both sections start collapsed.
 * showText and hideText keep the text's visibility and the header's trailing arrow icon in step,
 * and toggleText picks between them from the current visibility.
 */
package de.qualatra.essenundtrinken.fragments

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import de.qualatra.essenundtrinken.EutFragment
import de.qualatra.essenundtrinken.R

class TabsFragmentPageLegal : EutFragment() {

    lateinit var textLegal: TextView
    lateinit var buttonPrivacy: TextView
    lateinit var textPrivacy: TextView
    lateinit var buttonTerms: TextView
    lateinit var textTerms: TextView


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_legal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        textLegal = view.findViewById(R.id.html_text) as TextView

        textPrivacy = view.findViewById(R.id.html_privacy) as TextView
        textTerms = view.findViewById(R.id.html_terms) as TextView
        buttonPrivacy = view.findViewById(R.id.button_privacy) as TextView
        // This listener refers to buttonTerms, which is only assigned further down. That works
        // because the lambda runs on a click, after onViewCreated has assigned every lateinit
        // field.
        buttonPrivacy.setOnClickListener {
            toggleText(buttonPrivacy, textPrivacy)
            hideText(buttonTerms, textTerms)
        }
        hideText(buttonPrivacy, textPrivacy)

        buttonTerms = view.findViewById(R.id.button_terms) as TextView
        buttonTerms.setOnClickListener {
            toggleText(buttonTerms, textTerms)
            hideText(buttonPrivacy, textPrivacy)
        }
        hideText(buttonTerms, textTerms)
    }

    private fun toggleText(button: TextView, text: TextView) {
        if (text.visibility == View.VISIBLE) {
            hideText(button, text)
        } else {
            showText(button, text)
        }
    }

    private fun showText(button: TextView, text: TextView) {
        text.visibility = View.VISIBLE
        // The arrow goes in the end (right) compound drawable slot. context!! throws if the
        // fragment is detached, so this must only run while it is attached.
        button.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(context!!, R.drawable.ic_keyboard_arrow_down_36dp_dark),
                null)
    }

    private fun hideText(button: TextView, text: TextView) {
        // GONE rather than INVISIBLE, so a collapsed text takes no layout space.
        text.visibility = View.GONE
        button.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(context!!, R.drawable.ic_keyboard_arrow_right_36dp_dark),
                null)
    }

    override fun trackScreen() {
        eutTracker.trackScreen_Legal()
    }

}
