/*
 * On each invoke, finds title_text in the item view and casts it to TextView; if the view is
 * missing, the cast throws.
 */
package de.qualatra.essenundtrinken.components

import android.view.ViewGroup
import android.widget.TextView
import de.qualatra.essenundtrinken.R

internal class RecipeViewHolderTitleTextInitializer(private val itemView: ViewGroup) : () -> TextView {
    override fun invoke() = itemView.findViewById(R.id.title_text) as TextView
}
