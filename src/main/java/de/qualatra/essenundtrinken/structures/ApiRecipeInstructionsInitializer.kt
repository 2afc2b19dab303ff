package de.qualatra.essenundtrinken.structures

import com.fenronia.extensions.optArray

/**
 * Returns the string entries of the instructions array in order, skipping every entry that is not
 * a string.
 */
internal class ApiRecipeInstructionsInitializer(private val recipe: ApiRecipe) : () -> List<String> {
    override fun invoke(): List<String> {
        return recipe.attributes.optArray("instructions").filterIsInstance<String>()
    }
}
