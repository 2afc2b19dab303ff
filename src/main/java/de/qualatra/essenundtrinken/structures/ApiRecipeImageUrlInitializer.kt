/*
 * Returns the image_url attribute as text, or an empty string when it is missing.
 */
package de.qualatra.essenundtrinken.structures

import com.fenronia.extensions.optString

internal class ApiRecipeImageUrlInitializer(private val recipe: ApiRecipe) : () -> String {
    override fun invoke(): String {
        return recipe.attributes.optString("image_url", "")
    }
}
