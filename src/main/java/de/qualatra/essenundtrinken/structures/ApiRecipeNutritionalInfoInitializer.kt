/*
 * Reads the kcal, protein, carbohydrates and fat attributes with optDouble and wraps each in
 * ApiRecipeNutrientValue. NutritionalInfo receives them by position, so reordering these arguments
 * would silently swap the nutrients.
 */
package de.qualatra.essenundtrinken.structures

import com.fenronia.extensions.optDouble

internal class ApiRecipeNutritionalInfoInitializer(private val recipe: ApiRecipe) : () -> ApiRecipe.NutritionalInfo {
    override fun invoke(): ApiRecipe.NutritionalInfo {
        return ApiRecipe.NutritionalInfo(
            ApiRecipeNutrientValue(recipe.attributes.optDouble("nutrient_kcal")),
            ApiRecipeNutrientValue(recipe.attributes.optDouble("nutrient_protein")),
            ApiRecipeNutrientValue(recipe.attributes.optDouble("nutrient_carbohydrates")),
            ApiRecipeNutrientValue(recipe.attributes.optDouble("nutrient_fat"))
        )
    }
}
