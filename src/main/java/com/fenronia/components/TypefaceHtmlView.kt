/*
 * Shows the HTML held in a raw resource, named by the layout's html attribute or passed to
 * setHtmlResource, inside a custom-font text view with tappable links. The constructor reads
 * attributes only when they are given, initHtml pulls the resource id and recycles the typed
 * array, and setHtmlResource reads, parses and sets the text.
 */
package com.fenronia.components

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.util.AttributeSet

import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.extensions.safeReadText

import java.io.IOException

class TypefaceHtmlView : TypefaceTextView {
    
    @Throws(IOException::class)
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        // A view built in code without attributes starts empty until setHtmlResource is called.
        if(attrs != null) initHtml(context, attrs)
    }
    
    @Throws(IOException::class)
    private fun initHtml(context: Context, attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.TypefaceHtmlView)
        // 0 means none was set, since 0 is never a valid resource id.
        val htmlResId = array.getResourceId(R.styleable.TypefaceHtmlView_html, 0)
        // Recycling comes before loading, so the typed array is already released if reading the
        // resource throws.
        array.recycle()
        if(htmlResId != 0) setHtmlResource(htmlResId)
    }
    
    @Throws(IOException::class)
    fun setHtmlResource(resId: Int) {
        val text = context.resources.openRawResource(resId).safeReadText()
        // The parsed HTML is wrapped as a Spannable so the movement method below can act on its
        // link spans.
        setText(Spannable.Factory.getInstance().newSpannable(Html.fromHtml(text)))
    }
    
    /**
     * Making link movement the default lets anchors in the loaded HTML respond to taps.
     */
    override fun getDefaultMovementMethod(): MovementMethod? = LinkMovementMethod.getInstance()

}
