/*
 * ApiRecipe keeps a recipe as a mutable string-keyed attribute map, filled from a JSON object or a
 * map, and writes that map into a Couchbase Lite document tagged with the recipe type. Typed
 * properties are lazy delegates built by initializer objects given this instance. Because lazy
 * values are cached, changing attributes after a property was first read leaves it unchanged. The
 * share-text methods read id and ingredient groups, and the buying list also consults the session
 * service's buying lists.
 */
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
        /**
         * Array entries that are not JSONObject are dropped silently before conversion.
         */
        fun fromJson(json: org.json.JSONArray): Collection<ApiRecipe> =
                json.iterator().asSequence().filterIsInstance<org.json.JSONObject>().let { fromJson(it) }
        /**
         * Entries for which ApiRecipeFromJsonOrNull yields null are left out of the result.
         */
        fun fromJson(json: Sequence<org.json.JSONObject>): Collection<ApiRecipe> =
                json.mapNotNull(ApiRecipeFromJsonOrNull).toList()
    }

    constructor(json: org.json.JSONObject) : this() {
        applyAttributes(json)
    }

    /**
     * The primary constructor runs first, so attributes already exists here.
     */
    constructor(map: Map<String, Any>) : this() {
        attributes.clear()
        attributes.putAll(map)
    }

    val attributes = mutableMapOf<String, Any>()

    /**
     * Entries whose value toMap gives as null are filtered out first, so the non-null assertion
     * cannot fail.
     */
    fun applyAttributes(json: org.json.JSONObject): ApiRecipe = applyAttributes(json.toMap().filterValues { it != null }.mapValues { it.value!! })
    /**
     * Replaces rather than merges: attributes {a, b} applied with {b} end up holding only b.
     */
    fun applyAttributes(map: Map<String, Any>): ApiRecipe {
        this.attributes.clear()
        return this.mergeAttributes(map)
    }

    /**
     * Keys in map overwrite existing ones and other keys are kept.
     */
    fun mergeAttributes(map: Map<String, Any>): ApiRecipe {
        this.attributes.putAll(map)
        return this
    }

    fun save(doc: com.couchbase.lite.Document): SavedRevision = doc.update {
        // This also writes the type key into attributes itself, so it stays in the map after
        // saving.
        attributes[EutStorageService.ATTRIBUTE_KEY_TYPE] = DOCUMENT_TYPE
        it.setUserProperties(attributes)
        // Returning true tells update to save the changed properties as a new revision.
        true
    }

    val id: Int by lazy(ApiRecipeIdInitializer(this))
    val tips: String by lazy(ApiRecipeTipsInitializer(this))
    val title: String by lazy(ApiRecipeTitleInitializer(this))
    val image_url: String by lazy(ApiRecipeImageUrlInitializer(this))
    val description: String by lazy(ApiRecipeDescriptionInitializer(this))
    val photoAuthor: String by lazy(ApiRecipePhotoAuthorInitializer(this))
    val quantity: String by lazy(ApiRecipeQuantityInitializer(this))
    val quantityText: String by lazy(ApiRecipeQuantityTextInitializer(this))
    val cookingTime: String by lazy(ApiRecipeCookingTimeInitializer(this))
    val recipeOfDayDate: Date? by lazy(ApiRecipeRecipeOfDayDateInitializer(this))

    val nutritionalInfo: NutritionalInfo by lazy(ApiRecipeNutritionalInfoInitializer(this))

    val readableCookingTime: String? by lazy(ApiRecipeReadableCookingTimeInitializer(this))

    val instructions: Collection<String> by lazy(ApiRecipeInstructionsInitializer(this))

    val ingredientGroups: Collection<IngredientGroup> by lazy(ApiRecipeIngredientGroupsInitializer(this))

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
        // This runs only at construction, so a later assignment of "0" to quantity is kept. A
        // value such as " 0 " is blanked too.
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
                            // A group name gets its own line, preceded by an empty line unless
                            // nothing has been written yet, e.g. "Teig\n* 200 g - Mehl\n".
                            if (!name.isBlank()) {
                                if (!result.isBlank())
                                    result.append("\n")
                                result.append(name).append("\n")
                            }
                            // The application context must be an EutApplication, or the cast
                            // throws.
                            val svc = context.applicationContext.let { it as EutApplication }
                                    .services
                                    .get<EutSessionService>(EutSessionService.SERVICE_NAME)

                            // Ingredients the session's buying lists already hold for this recipe
                            // are omitted, but the group name is still printed.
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
                        // The recipe link is appended even when every ingredient was filtered out.
                        result.toString() + "\n http://www.recipes.example/rezept/${id}\n"
                    }
}
