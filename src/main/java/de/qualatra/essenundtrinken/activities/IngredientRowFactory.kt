/*
 * Builds one ingredient row inside the given group view. The quantity is turned into text through
 * the supplied unit formatter; a row layout is then inflated, given the quantity on the left and
 * the name on the right, appended to the group and returned.
 */
package de.qualatra.essenundtrinken.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenronia.extensions.map
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.formatters.IUnitFormatter

internal class IngredientRowFactory(private val inflater: LayoutInflater,
                                    private val groupItemsView: ViewGroup)
    : (String, Double?, IUnitFormatter) -> View? {
    override fun invoke(name: String,
                        quantity: Double?,
                        quantityFormatter: IUnitFormatter): View? {
        val quantityString: String? = quantity.map(QuantityStringFunction(quantityFormatter))
        // A row is inflated and added only when the mapped quantity text is non-null; otherwise
        // the group is left unchanged and null is returned.
        if (quantityString != null) {
            // Passing false returns the row itself rather than the parent, and the parent still
            // supplies layout parameters. The row is attached by the explicit addView below.
            val row = inflater.inflate(R.layout.recipe_ingredient_list_item, groupItemsView, false)
            val leftText = row.findViewById<TextView>(R.id.left_text)
            leftText.text = quantityString
            val rightText = row.findViewById<TextView>(R.id.right_text)
            rightText.text = name
            groupItemsView.addView(row)
            return row
        }
        return null
    }
}
