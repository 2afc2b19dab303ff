/*
 * Formats a weight rounded to a whole number, followed by the grams_unit string resource.
 */
package de.qualatra.essenundtrinken.formatters

import android.content.res.Resources
import de.qualatra.essenundtrinken.R

class WeightFormatter(val resources: Resources) : IUnitFormatter {
    override fun format(value: Double): String =
            String.format("%.0f %s", value, resources.getString(R.string.grams_unit))
}
