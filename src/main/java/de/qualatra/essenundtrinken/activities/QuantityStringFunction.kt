/*
 * Wraps an IUnitFormatter as a plain function that maps a quantity to its display text.
 */
package de.qualatra.essenundtrinken.activities

import de.qualatra.essenundtrinken.formatters.IUnitFormatter

internal class QuantityStringFunction(private val quantityFormatter: IUnitFormatter) : (Double) -> String {
    override fun invoke(quantity: Double): String = quantityFormatter.format(quantity)
}
