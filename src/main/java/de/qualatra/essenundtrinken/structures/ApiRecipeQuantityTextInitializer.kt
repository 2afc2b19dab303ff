/*
 * Prefers quantity_text and falls back to quantityText. If neither key is present, the result is
 * an empty string.
 */
package de.qualatra.essenundtrinken.structures

import com.fenronia.extensions.optString

internal class ApiRecipeQuantityTextInitializer(private val recipe: ApiRecipe) : () -> String {
    override fun invoke(): String {
        return recipe.attributes.optString(
            "quantity_text",
            recipe.attributes.optString("quantityText", "")
        )
    }
}
