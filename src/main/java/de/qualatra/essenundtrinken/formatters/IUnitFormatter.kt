/*
 * Turns a numeric value into display text; SimpleFormatter rounds it without a unit.
 */
package de.qualatra.essenundtrinken.formatters

interface IUnitFormatter {
    fun format(value: Double): String

    class SimpleFormatter() : IUnitFormatter {
        override fun format(value: Double) = String.format("%.0f", value)
    }
}
