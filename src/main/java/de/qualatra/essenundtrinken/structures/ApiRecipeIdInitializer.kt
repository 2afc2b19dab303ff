/*
 * Returns the id attribute as an Int, or 0 when it is missing or unreadable.
 */
package de.qualatra.essenundtrinken.structures

import com.fenronia.extensions.optInt

internal class ApiRecipeIdInitializer(private val recipe: ApiRecipe) : () -> Int {
    override fun invoke(): Int {
        return recipe.attributes.optInt("id", 0)
    }
}
