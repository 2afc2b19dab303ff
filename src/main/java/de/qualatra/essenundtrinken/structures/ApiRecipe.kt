package de.qualatra.essenundtrinken.structures

import android.content.Context
import com.fenronia.extensions.toMap
import com.couchbase.lite.SavedRevision
import de.qualatra.essenundtrinken.EutApplication
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.extensions.iterator
import de.qualatra.essenundtrinken.services.EutSessionService
import de.qualatra.essenundtrinken.services.EutStorageService
import java.util.Date

class ApiRecipe() {
    companion object {
        val DOCUMENT_TYPE = "recipe"
        fun fromJson(json: org.json.JSONObject): ApiRecipe = ApiRecipe(json)
        fun fromJson(json: org.json.JSONArray): Collection<ApiRecipe> =
                json.iterator().asSequence().filterIsInstance<org.json.JSONObject>().let { fromJson(it) }
        fun fromJson(json: Sequence<org.json.JSONObject>): Collection<ApiRecipe> =
                json.mapNotNull { fromJson(it) }.toList()
    }

    constructor(json: org.json.JSONObject) : this() {
        applyAttributes(json)
    }

    constructor(map: Map<String, Any>) : this() {
        attributes.clear()
        attributes.putAll(map)
    }

    val attributes = mutableMapOf<String, Any>()

    fun applyAttributes(json: org.json.JSONObject): ApiRecipe = applyAttributes(json.toMap())
    fun applyAttributes(map: Map<String, Any>): ApiRecipe {
        this.attributes.clear()
        return this.mergeAttributes(map)
    }

    fun mergeAttributes(map: Map<String, Any>): ApiRecipe {
        this.attributes.putAll(map)
        return this
    }

    fun save(doc: com.couchbase.lite.Document): SavedRevision = doc.update {
        attributes[EutStorageService.ATTRIBUTE_KEY_TYPE] = DOCUMENT_TYPE
        it.setUserProperties(attributes)
        true
    }

    val id: Int by lazy { (attributes["id"] as? Number)?.toInt() ?: 0 }
    val tips: String by lazy { attributes["tips"] as? String ?: "" }
    val title: String by lazy { attributes["title"] as? String ?: "" }
    val image_url: String by lazy { attributes["image_url"] as? String ?: "" }
    val description: String by lazy { attributes["description"] as? String ?: "" }
    val photoAuthor: String by lazy { attributes["photoAuthor"] as? String ?: "" }
    val quantity: String by lazy { attributes["quantity"] as? String ?: "" }
    val quantityText: String by lazy { attributes["quantityText"] as? String ?: "" }
    val cookingTime: String by lazy { attributes["cookingTime"] as? String ?: "" }
    val recipeOfDayDate: Date? by lazy { attributes["recipeOfDayDate"] as? Date }


    val nutritionalInfo: NutritionalInfo by lazy {
        val info = attributes["nutritionalInfo"] as? Map<*, *>
        NutritionalInfo(
                kcal = info?.get("kcal") as? Double,
                proteinGrams = info?.get("proteins_g") as? Double,
                carbohydratesGrams = info?.get("carbohydrates_g") as? Double,
                fatGrams = info?.get("fat_g") as? Double
        )
    }

    val readableCookingTime: String? by lazy {
        attributes["cookingTime"].let { if (it is String) it else null }
    }

    val instructions: Collection<String> by lazy {
        (attributes["instructions"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    }


    val ingredientGroups: Collection<IngredientGroup> by lazy {
        (attributes["ingredientGroups"] as? List<*>)
                ?.mapNotNull { group ->
                    val groupMap = group as? Map<*, *> ?: return@mapNotNull null
                    val items = groupMap["items"] as? List<*> ?: return@mapNotNull null
                    val name = groupMap["name"] as? String ?: return@mapNotNull null
                    IngredientGroup(items.mapNotNull { item ->
                        val itemMap = item as? Map<*, *> ?: return@mapNotNull null
                        Ingredient(itemMap["quantity"] as? String ?: return@mapNotNull null, itemMap["name"] as? String ?: return@mapNotNull null)
                    }, name)
                } ?: emptyList()
    }

    data class NutritionalInfo(
            val kcal: Double?,
            val proteinGrams: Double?,
            val carbohydratesGrams: Double?,
            val fatGrams: Double?
    )

    data class IngredientGroup(var items: Collection<Ingredient>,
                               var name: String)

    data class Ingredient(var quantity: String,
                          var name: String) {
        init {
            // a quantity of "0" is shown as no quantity
            if (quantity.trim().equals("0", true)) {
                quantity = ""
            }
        }
    }

    fun recipeShareText(context: Context) = context.resources.getString(R.string.share_recipe_text).trim() +
            " http://www.recipes.example/rezept/${id}\n"

    @Suppress("MemberVisibilityCanBePrivate")
    fun buyingListShareText(context: Context) =
            ingredientGroups
                    .let {
                        val result = StringBuilder()
                        for (group in it) {
                            val items = group.items
                            val name = group.name
                            if (!name.isBlank()) {
                                if (!result.isBlank())
                                    result.append("\n")
                                result.append(name).append("\n")
                            }
                            val svc = context.applicationContext.let { it as EutApplication }
                                    .services
                                    .get(EutSessionService.SERVICE_NAME)
                                    .let { it as EutSessionService }

                            items
                                    .filter { !svc.buyingLists.containsIngredient(this, it) }
                                    .forEach { ingredient ->
                                        result.append("* ")
                                                .append(ingredient.quantity)
                                                .append(" - ")
                                                .append(ingredient.name)
                                                .append("\n")
                                    }
                        }
                        result.toString() + "\n http://www.recipes.example/rezept/${id}\n"
                    }
}
