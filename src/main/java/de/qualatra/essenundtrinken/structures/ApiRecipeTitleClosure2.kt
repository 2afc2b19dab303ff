package de.qualatra.essenundtrinken.structures

import com.fenronia.extensions.optString

internal class ApiRecipeTitleClosure2(private val recipe: ApiRecipe) : () -> String {
    override fun invoke(): String {
        return recipe.attributes.optString("title", "")
    }
}
