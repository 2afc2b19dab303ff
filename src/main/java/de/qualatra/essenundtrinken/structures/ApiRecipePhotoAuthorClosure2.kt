package de.qualatra.essenundtrinken.structures

import com.fenronia.extensions.optString

internal class ApiRecipePhotoAuthorClosure2(private val recipe: ApiRecipe) : () -> String {
    override fun invoke(): String {
        return recipe.attributes.optString("photo_author", "")
    }
}
