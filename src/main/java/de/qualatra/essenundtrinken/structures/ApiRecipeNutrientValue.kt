/*
 * Turns NaN or exactly zero nutrient values into null; any other value passes through.
 */
package de.qualatra.essenundtrinken.structures

internal object ApiRecipeNutrientValue : (Double) -> Double? {
    override fun invoke(value: Double): Double? {
        return when {
            value.isNaN() -> null
            value == 0.0 -> null
            else -> value
        }
    }
}
