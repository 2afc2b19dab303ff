/*
 * Applies an asset font named by the customFont layout attribute, resolved through the shared
 * TypefaceUtil cache.
 */
package com.fenronia.components

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import de.qualatra.essenundtrinken.R

open class TypefaceTextView : TextView {
    
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        // A view created in code without attributes gets no custom font.
        if(attrs != null) setCustomFont(context, attrs)
    }
    
    private fun setCustomFont(context: Context, attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView)
        // When the font asset path is absent, the default typeface stays.
        array.getString(R.styleable.TypefaceTextView_customFont)?.let { setTypeface(TypefaceUtil.getTypeface(context, it)) }
        array.recycle()
    }
    
}
