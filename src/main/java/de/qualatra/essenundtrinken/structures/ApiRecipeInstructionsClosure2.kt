package de.qualatra.essenundtrinken.structures

import com.fenronia.extensions.optArray

internal class ApiRecipeInstructionsClosure2(private val recipe: ApiRecipe) : () -> List<String> {
    override fun invoke(): List<String> {
        return recipe.attributes.optArray("instructions").filterIsInstance<String>()
    }
}
