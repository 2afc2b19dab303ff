/*
 * Parses cookingTime as whole minutes and formats them with ApiRecipeMinutesFormatter. Text that
 * is not an integer, including an empty string, is logged and gives null, which map passes through
 * unchanged.
 */
package de.qualatra.essenundtrinken.structures

import android.util.Log
import com.fenronia.extensions.map

internal class ApiRecipeReadableCookingTimeInitializer(private val recipe: ApiRecipe) : () -> String? {
    override fun invoke(): String? {
        val cookingTimeMinutes = try {
            recipe.cookingTime.toInt()
        } catch (e: NumberFormatException) {
            Log.e("ApiRecipe", "parsing cookingTime failed", e)
            null
        }
        return cookingTimeMinutes.map(ApiRecipeMinutesFormatter)
    }
}
