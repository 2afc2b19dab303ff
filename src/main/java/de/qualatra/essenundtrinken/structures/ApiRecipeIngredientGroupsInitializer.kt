/*
 * Builds the ingredient groups from the ingredients array. Each map entry becomes one group with
 * its title, holding one ingredient per map in its items array, each made from a quantity and a
 * name.
 */
package de.qualatra.essenundtrinken.structures

import com.fenronia.extensions.optArray
import com.fenronia.extensions.optString

internal class ApiRecipeIngredientGroupsInitializer(private val recipe: ApiRecipe) : () -> List<ApiRecipe.IngredientGroup> {
    override fun invoke(): List<ApiRecipe.IngredientGroup> {
        val groups = ArrayList<ApiRecipe.IngredientGroup>()

        // Entries that aren't maps are skipped without any log.
        for (groupData in recipe.attributes.optArray("ingredients").filterIsInstance<Map<String, Any>>()) {
            val ingredients = ArrayList<ApiRecipe.Ingredient>()

            groupData.optArray("items").filterIsInstance<Map<String, Any>>().forEach { ingredientData ->
                ingredients.add(
                    ApiRecipe.Ingredient(
                        ingredientData.optString("quantity", ""),
                        ingredientData.optString("name", "")
                    )
                )
            }

            groups.add(
                ApiRecipe.IngredientGroup(
                    ingredients,
                    groupData.optString("title", "")
                )
            )
        }

        // Groups whose items gave no ingredients are dropped, so a group that has only a title
        // never reaches the caller.
        return groups.filter { it.items.isNotEmpty() }
    }
}
