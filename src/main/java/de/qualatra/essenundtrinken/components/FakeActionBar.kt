/*
 * A RelativeLayout that acts as a title bar by inflating its own layout into itself. It exposes
 * the title text, a loading flag backed by the progress bar's visibility, and a replaceable
 * listener that receives taps on the back icon.
 */
package de.qualatra.essenundtrinken.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import de.qualatra.essenundtrinken.R

class FakeActionBar(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    private val iconBack by lazy { findViewById<ImageView>(R.id.image_back) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progress_bar) }
    private val titleText by lazy { findViewById<TextView>(R.id.title_text) }

    init {
        // Must come before the lazy lookups are first used on the next line; attachToRoot true
        // makes the inflated views children of this layout.
        LayoutInflater.from(context).inflate(R.layout.fake_action_bar, this, true)
        iconBack.setOnClickListener { onBackClicked() }
    }

    var text: String
        get() = titleText.text.toString()
        set(value) {
            titleText.text = value
            titleText.invalidate()
        }

    /**
     * While null, taps on the back icon do nothing.
     */
    var backClickListener: View.OnClickListener? = null

    var loading: Boolean
        get() = progressBar.visibility == View.VISIBLE
        set(value) {
            // False uses GONE so the bar takes no space, and the getter returns true only for
            // VISIBLE, so INVISIBLE also reads as false.
            if (value) {
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
        }

    private fun onBackClicked() {
        backClickListener?.onClick(iconBack)
    }
}
