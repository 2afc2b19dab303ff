/*
 * A single bubble view that inflates bubble_item into itself and exposes that layout's main
 * container, text and image children. Init shows the text with a color selector and end ellipsis
 * and hides the image, and the selected state is routed only to the main container.
 */
package de.qualatra.essenundtrinken.components

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import de.qualatra.essenundtrinken.R

/**
 * Custom view for a single instance of a bubble
 */
class BubbleView(context: Context, attrSet: AttributeSet? = null) : RelativeLayout(context, attrSet) {

    /**
     * Looked up on first access; in init that first access comes after inflation, so the ids can
     * be found.
     */
    val mainLayout : ViewGroup by lazy {
        findViewById<ViewGroup>(R.id.main_layout)
    }
    val textView: TextView by lazy {
        findViewById<TextView>(R.id.text_view)
    }
    val imageView: ImageView by lazy {
        findViewById<ImageView>(R.id.image_view)
    }

    /**
     * basic initialization
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.bubble_item, this, true)
        textView.setTextColor(resources.getColorStateList(R.color.bubble_text_color_selector))
        textView.visibility = View.VISIBLE
        textView.ellipsize = TextUtils.TruncateAt.END
        imageView.visibility = View.GONE
    }

    /**
     * Super is not called, so setSelected on this view reaches only mainLayout and is not
     * dispatched to the other children by this method.
     */
    override fun dispatchSetSelected(selected: Boolean) {
        mainLayout.isSelected = selected
    }
}
