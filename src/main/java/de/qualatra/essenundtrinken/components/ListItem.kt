/*
 * A row view that inflates the list_item layout into itself and draws a Data value: text, up to
 * two optional icons, an optional divider and a click action. Assigning data or calling a reset
 * variant redraws the row through updateFromData; reset returns the row for chaining, and create
 * builds and fills a new row.
 */
package de.qualatra.essenundtrinken.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import de.qualatra.essenundtrinken.R

class ListItem(context: Context) : RelativeLayout(context) {

    val imageView: ImageView by lazy { findViewById(R.id.image_view) as ImageView }
    val imageView2: ImageView by lazy { findViewById(R.id.image_view2) as ImageView }
    val textView: TextView by lazy { findViewById(R.id.text_view) as TextView }
    val dividerView by lazy { findViewById<View>(R.id.divider_view) }
    /**
     * The initializer writes the backing field without going through the setter, so this default
     * is not drawn until data is assigned or reset.
     */
    var data: Data = Data("", R.drawable.ic_plate_36dp, false)
        set(data) {
            field = data
            updateFromData()
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.list_item, this, true)
        setClickable(true)
    }

    fun updateFromData() {
        textView.setText(data.text)
        // Each icon is hidden first and shown only when set, so a row given new data without an
        // icon drops the old one.
        imageView.setVisibility(View.GONE)
        if (data.icon != null) {
            imageView.setImageResource(data.icon!!)
            imageView.setVisibility(View.VISIBLE)
        }
        imageView2.setVisibility(View.GONE)
        if (data.icon2 != null) {
            imageView2.setImageResource(data.icon2!!)
            imageView2.setVisibility(View.VISIBLE)
        }

        dividerView.setVisibility(View.VISIBLE)
        if (!data.divider) {
            dividerView.setVisibility(View.GONE)
        }

        setOnClickListener { data.onClick(this) }

    }

    fun reset(data: Data): ListItem {
        this.data = data
        updateFromData()
        return this
    }

    /**
     * Setup mutates the Data after the setter has already redrawn, so the explicit call below is
     * what shows its changes.
     */
    fun reset(setup: Data.() -> Unit = {}): ListItem {
        data = Data()
        data.setup()
        updateFromData()
        return this
    }

    data class Data(var text: String = "", var icon: Int? = null, var divider : Boolean = false,  var onClick: (ListItem) -> Unit = {}) {
        var icon2 : Int? = null
    }

    companion object {
        fun create(context: Context, data: Data): ListItem {
            val item = ListItem(context)
            item.data = data
            return item
        }

        fun create(context: Context, setup: (Data) -> Unit = {}): ListItem {
            val item = ListItem(context)
            item.data = Data()
            item.reset(setup)
            return item
        }
    }

}
