/*
 * A calendar-style header that shows a date as a short month name and a day number, rewritten each
 * time date is set.
 */
package de.qualatra.essenundtrinken.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import de.qualatra.essenundtrinken.R
import java.text.SimpleDateFormat
import java.util.Date

class TipHeaderView(context: Context, attrSet: AttributeSet? = null) : RelativeLayout(context, attrSet) {
    val monthTextView by lazy {
        findViewById<View>(R.id.calendar_month) as TextView
    }
    val dayTextView by lazy {
        findViewById<View>(R.id.calendar_day) as TextView
    }

    var date: Date = Date()
        set(value) {
            field = value
            monthTextView.text = SimpleDateFormat("MMM").format(value)
            dayTextView.text = SimpleDateFormat("d").format(value)
        }
    init {
        // Inflation must come first, because the lazy views are looked up on first use and the
        // setter on the next line needs them attached.
        LayoutInflater.from(context).inflate(R.layout.view_tip_header, this, true)
        // The property initializer bypasses the setter, so this assignment is what fills the
        // labels.
        date = Date()
    }
}
