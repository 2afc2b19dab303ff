/*
 * Keeps the app's session state (cookery and ingredient filters, favourite, buying-mark and
 * history ids, and per-recipe buying lists) in JSON files under the app's files directory, and
 * stores recipes fetched through the API service as documents in the storage service. onAppCreated
 * calls load, which reads each persisted list. The favourite, buying-mark and history methods then
 * save their list right after changing it. Network calls go through task, so API work runs off the
 * main thread and the parsed, stored results reach the callers' callbacks on the main thread. All
 * file access passes through atomicRead and atomicWrite, which lock on the service instance.
 */
package de.qualatra.essenundtrinken.services

import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.support.v4.util.AtomicFile
import android.util.Log
import de.qualatra.essenundtrinken.Constants
import de.qualatra.essenundtrinken.extensions.iterator
import de.qualatra.essenundtrinken.extensions.safeReadText
import de.qualatra.essenundtrinken.structures.ApiFilter
import de.qualatra.essenundtrinken.structures.ApiRecipe
import de.qualatra.essenundtrinken.structures.BuyingList
import de.qualatra.essenundtrinken.structures.FilterCache
import de.qualatra.essenundtrinken.structures.OnFavouritesChangedListener
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EutSessionService(val services: ServiceContainer) : IAppService {

    companion object {
        val SERVICE_NAME = "EutSessionService"
        val TAG = "EutSessionService"
        val LEGACY_RECIPES_FILE = "recipes.json"
    }

    /**
     * The other services are looked up in the container lazily, so the container is queried only
     * on first use.
     */
    val api: EutApiService by lazy { services.get(EutApiService.SERVICE_NAME) as EutApiService }
    val storage: EutStorageService by lazy { services.get(EutStorageService.SERVICE_NAME) as EutStorageService }
    val context: Context by lazy { services.application }

    /**
     * Each list owns one file, named relative to context.filesDir. Because context is lazy,
     * constructing these lists touches no file; disk access starts with load or save.
     */
    var cookeries: FilterList = FilterList("cookeries.json")
    var ingredients: FilterList = FilterList("ingredients.json")
    var favourites: IdList = IdList("favourites.json")
    var buyingMarks: IdList = IdList("buyingMarks.json")
    var buyingLists: BuyingListMap = BuyingListMap("buyingLists.json")
    var history: IdList = IdList("history.json")
    /**
     * Holds no data itself: every put and lookup goes straight to the storage service.
     */
    var recipes: RecipesMap = RecipesMap()

    private val favouritesListeners: ArrayList<OnFavouritesChangedListener> = ArrayList()

    /**
     * Built on first use. Its lookup function calls api.filter with the key it is given and parses
     * the response with ApiFilter.fromJson.
     */
    val filterCache: FilterCache by lazy { FilterCache { ApiFilter.fromJson(api.filter(it)) } }

    override fun onAppCreated(application: Application) {
        load()
    }

    /**
     * Recipes for the stored history ids are read from storage; favouritesList also sorts its
     * result by title.
     */
    fun historyList(): Collection<ApiRecipe> = recipes.fromIds(history.list)
    fun favouritesList(): Collection<ApiRecipe> = recipes.fromIdsByTitle(favourites.list)


    /**
     * A missing, unreadable or blank file gives an empty list, and malformed JSON is parsed as an
     * empty array.
     */
    fun loadLegacyRecipes(): Collection<ApiRecipe> {
        val text = atomicRead(File(context.filesDir, LEGACY_RECIPES_FILE))
        if (text.isNullOrBlank())
            return emptyList()

        val array = try {
            JSONArray(text)
        } catch (je: JSONException) {
            JSONArray()
        }

        return ApiRecipe.fromJson(array)
    }

    // Runs background on the thread pool and hands its result to complete on the main thread
    fun <R> task(background: () -> R, complete: ((R) -> Unit)) {
        object : AsyncTask<Void, Void, R>() {
            override fun doInBackground(vararg params: Void?): R = background()

            override fun onPostExecute(result: R) {
                complete(result)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    /**
     * replace and save run in the main-thread completion step. If the API returns null, the stored
     * list is kept and the callback still receives it, so an offline call yields the previously
     * loaded ingredients.
     */
    fun updateIngredients(
            complete: ((Collection<ApiFilter>) -> Unit) = {}
    ) {
        task({ api.getIngredients() }, {
            if (it != null) {
                ingredients.replace(it)
                ingredients.save()
            }
            complete(ingredients.list)
        })
    }


    /**
     * Same flow as updateIngredients, applied to the cookeries list and its file.
     */
    fun updateCookeries(
            complete: ((Collection<ApiFilter>) -> Unit) = {}
    ) {
        task({ api.getCookeries() }, {
            if (it != null) {
                cookeries.replace(it)
                cookeries.save()
            }
            complete(cookeries.list)
        })
    }

    /**
     * A listener registered twice is stored once, so it is notified once per change.
     */
    fun addOnFavouritesChangedListener(listener: OnFavouritesChangedListener) {
        if (!favouritesListeners.contains(listener))
            favouritesListeners.add(listener)
    }

    fun removeOnFavouritesChangedListener(listener: OnFavouritesChangedListener) {
        favouritesListeners.remove(listener)
    }

    fun triggerFavouritesChangedListeners() {
        // Iterates over a copy, so a listener may add or remove listeners inside its callback
        // without disturbing the loop.
        favouritesListeners.toTypedArray().forEach({ it.onFavouritesChanged() })
    }


    fun suggestIngredients(
            filter: Collection<ApiFilter>,
            complete: ((Collection<ApiFilter>) -> Unit) = {}
    ) {
        // Only the filter names are passed to the search; the result reaches complete unchanged.
        searchFilter(filter.map { it.name }, { complete(it) })
    }

    fun autocompleteIngredient(
            search: String,
            filter: Collection<ApiFilter>,
            complete: ((Collection<ApiFilter>) -> Unit) = {}
    ) {
        // Narrows the search result to names that start with search, ignoring case: with search
        // "to", "Tomato" is kept and "Potato" is dropped.
        searchFilter(filter.map { it.name }, { result -> complete(result.filter { it.name.startsWith(search, true) }) })
    }



    fun searchFilter(
            filter: Collection<String>,
            complete: ((Collection<ApiFilter>) -> Unit) = {}
    ) {
        filterCache.search(filter, complete)
    }

    fun isFavouriteRecipe(id: Int): Boolean {
        return favourites.list.contains(id)
    }

    fun isInBuyingList(id: Int): Boolean {
        return buyingMarks.list.contains(id)
    }

    fun addToFavourites(id: Int) {
        // Adding only absent ids keeps the list free of duplicates. The list is saved before
        // listeners run, and listeners fire only when the list actually changed.
        if (!isFavouriteRecipe(id)) {
            favourites.list.add(id)
            favourites.save()
            triggerFavouritesChangedListeners()
        }
    }

    fun removeFromFavourites(id: Int) {
        if (isFavouriteRecipe(id)) {
            favourites.list.remove(id)
            favourites.save()
            triggerFavouritesChangedListeners()
        }
    }

    /**
     * Same duplicate rule as favourites, but no listeners are notified.
     */
    fun addToBuyingList(id: Int) {
        if (!isInBuyingList(id)) {
            buyingMarks.list.add(id)
            buyingMarks.save()
        }
    }

    fun removeFromBuyingList(id: Int) {
        if (isInBuyingList(id)) {
            buyingMarks.list.remove(id)
            buyingMarks.save()
        }
    }

    fun pushToHistory(ids: Collection<Int>) {
        // Walking the ids backwards and inserting each at the front leaves them at the head in
        // their given order. Example: history [5, 7], push [7, 9] gives [9, 5, 7] and then [7, 9,
        // 5].
        ids.reversed().forEach {
            history.list.remove(it)
            history.list.add(0, it)
        }

        // Trims from the tail, so the oldest entries go first once MAX_HISTORY_ITEMS is exceeded.
        while (history.list.size > Constants.MAX_HISTORY_ITEMS)
            history.list.removeAt(history.list.size - 1)

        history.save()
    }

    fun searchRecipes(
            filter: Collection<String>,
            limit: Int = 3,
            exclude: Collection<Int> = ArrayList(0),
            callback: ((Collection<ApiRecipe>) -> Unit)
        ) {
        // A failed call gives an empty array (see EutApiService), so the callback gets no recipes.
        task({ parseAndCacheRecipes(api.searchRecipes(filter, limit, exclude)!!) }, callback)
    }

    fun getRandomRecipes(
            filter: Collection<String>,
            limit: Int = 3,
            exclude: Collection<Int> = ArrayList(0),
            callback: ((Collection<ApiRecipe>) -> Unit)
    ) {
        // Parsed recipes are written to storage before the callback receives them.
        task({ parseAndCacheRecipes(api.getRandomRecipes(filter, limit, exclude)!!) }, callback)
    }

    fun getRecipesOfTheDay(callback: ((Collection<ApiRecipe>) -> Unit)) {
        // Entries of the returned array that are not JSON objects are dropped before parsing.
        task({ ->
            caching(ApiRecipe
                    .fromJson(api.getRecipesOfTheDay()
                            .iterator().asSequence()
                            .mapNotNull { it as? JSONObject }))
        }, callback)
    }

    fun getRecipe(id: Int, callback: ((ApiRecipe?) -> Unit)) {
        // The callback receives null whenever the API response is not a JSONObject.
        task({ -> api.getRecipe(id).let { if(it is JSONObject) parseAndCacheRecipes(it) else null } }, callback)
    }

    private fun parseAndCacheRecipes(json: JSONObject): ApiRecipe {
        return caching(ApiRecipe.fromJson(json))
    }

    private fun parseAndCacheRecipes(json: JSONArray): Collection<ApiRecipe> {
        return caching(ApiRecipe.fromJson(json))
    }

    private fun caching(recipes: Collection<ApiRecipe>): Collection<ApiRecipe> {
        // Each recipe is stored through RecipesMap.put; the same collection is returned so callers
        // can pass it straight on.
        recipes.forEach({ this.recipes.put(it) })
        return recipes
    }

    private fun caching(recipe: ApiRecipe): ApiRecipe {
        return caching(listOf(recipe)).first()
    }

    /**
     * Recipes are not saved here because RecipesMap writes to storage on every put.
     */
    fun save() {
        cookeries.save()
        ingredients.save()
        favourites.save()
        history.save()
        buyingMarks.save()
        buyingLists.save()
    }

    fun load() {
        cookeries.load()
        ingredients.load()
        favourites.load()
        history.load()
        buyingMarks.load()
        buyingLists.load()
    }

    /**
     * Shares the service-wide lock with atomicWrite, so only one file operation runs at a time.
     * Any exception, including a missing file, is logged and turns into null, which callers treat
     * like a blank file.
     */
    private fun atomicRead(file: File): String? = synchronized(this) {
        try {
            return with(AtomicFile(file.absoluteFile)) {
                this.openRead().safeReadText()
            }
        } catch (e: Exception) {
            Log.d(TAG, "atomicRead failed", e)
        }

        return null
    }

    /**
     * If startWrite fails, nothing is written and the existing file is left untouched. If writing
     * fails, failWrite discards the partial new content and the previous file remains.
     */
    private fun atomicWrite(file: File, content: String): Unit = synchronized(this) {
        with(AtomicFile(file.absoluteFile)) {
            val stream = try {
                this.startWrite()
            } catch (e: IOException) {
                Log.d(TAG, "atomicWrite#startWrite failed", e)
                return
            }

            try {
                // Flushed, not closed: finishWrite syncs the stream to disk and closes it.
                OutputStreamWriter(stream, Charsets.UTF_8).let { it.write(content); it.flush() }
                this.finishWrite(stream)
            } catch (e: Exception) {
                Log.d(TAG, "atomicWrite#faileWrite", e)
                this.failWrite(stream)
            }
        }
    }

    /**
     * Holds filters whose names are unique ignoring case. Its methods lock on list, and file
     * access additionally takes the service lock inside.
     */
    inner class FilterList(val filename: String) {
        public val list = ArrayList<ApiFilter>()

        fun load() {
            synchronized(list) {
                val file = File(context.filesDir, filename)
                val text = atomicRead(file)
                // A blank or unreadable file leaves the current list as it is.
                if (text.isNullOrBlank())
                    return

                // Malformed content becomes an empty array, and the clear below then empties the
                // list, unlike the blank-file case.
                val array = try {
                    JSONArray(text)
                } catch (je: JSONException) {
                    JSONArray()
                }

                list.clear()
                merge(array)
            }
        }

        fun save() {
            synchronized(list) {
                val file = File(context.filesDir, filename)
                val text = JSONArray(list.map { it.toJson() }).toString()
                atomicWrite(file, text)
            }
        }

        fun replace(json: JSONArray) {
            synchronized(list) {
                list.clear()
                merge(json)
            }
        }

        private fun merge(json: JSONArray) {
            ApiFilter.fromJson(json).forEach {
                // Name comparison ignores case and the first occurrence wins: "Salt" followed by
                // "salt" keeps only "Salt".
                if (!list.any { item -> item.name.compareTo(it.name, true) == 0 })
                    list.add(it)
            }
        }
    }

    /**
     * Holds unique ids in insertion order and follows the same load and save locking as
     * FilterList.
     */
    inner class IdList(val filename: String) {
        public val list = ArrayList<Int>()

        fun load() {
            synchronized(list) {
                val file = File(context.filesDir, filename)
                val text = atomicRead(file)
                if (text.isNullOrBlank())
                    return

                val array = try {
                    JSONArray(text)
                } catch (je: JSONException) {
                    JSONArray()
                }

                replace(array)
            }
        }

        fun save() {
            synchronized(list) {
                val file = File(context.filesDir, filename)
                val text = JSONArray(list).toString()
                atomicWrite(file, text)
            }
        }

        private fun replace(json: JSONArray) {
            list.clear()
            merge(json)
        }

        private fun merge(json: JSONArray) {
            // The range is empty when the array is empty. Entries that cannot be read as an int
            // are logged and skipped, and duplicate ids keep their first position.
            for(i in 0..json.length() - 1) {
                try {
                    val value = json.getInt(i)
                    if(!list.contains(value))
                        list.add(value)
                } catch(e: JSONException) {
                    Log.d(EutSessionService.TAG, "merge failed", e)
                }
            }
        }
    }


    /**
     * Recipes are stored as documents of type ApiRecipe.DOCUMENT_TYPE, keyed by the recipe id as a
     * string, which is the same key fromIds and get look them up by.
     */
    inner class RecipesMap {
        fun fromIds(ids: Collection<Int>): Collection<ApiRecipe> {
            return storage
                    .findDocuments(ids.map { it.toString() }, ApiRecipe.DOCUMENT_TYPE)
                    .map { ApiRecipe(it.getUserProperties()) }
        }

        fun fromIdsByTitle(ids: Collection<Int>): Collection<ApiRecipe> =
                fromIds(ids)
                        .sortedBy { it.title }

        fun put(item: ApiRecipe) {
            val document = storage.createDocument(item.id.toString(), ApiRecipe.DOCUMENT_TYPE)
            item.save(document)
        }

        /**
         * Returns the first matching document as a recipe, or null when none exists.
         */
        operator fun get(recipeId: Int): ApiRecipe? {
            val documents = storage.findDocuments(recipeId.toString(), ApiRecipe.DOCUMENT_TYPE)
            val list: List<ApiRecipe> = documents.map { ApiRecipe(it.getUserProperties()) }
            return list.firstOrNull()
        }
    }

    /**
     * Maps recipe ids to their buying lists. Changes stay in memory until save is called.
     */
    inner class BuyingListMap(val filename: String) {
        private val map = HashMap<Int, BuyingList>()

        fun load() {
            synchronized(map) {
                val file = File(context.filesDir, filename)
                val text = atomicRead(file)
                if (text.isNullOrBlank())
                    return

                val array = try {
                    JSONArray(text)
                } catch (je: JSONException) {
                    JSONArray()
                }

                // The map is not cleared first. Entries read from the file overwrite entries with
                // the same id, and a later entry in the array beats an earlier one.
                BuyingList.fromJson(array).forEach({ map.put(it.id, it) })
            }
        }

        fun save() {
            synchronized(map) {
                val file = File(context.filesDir, filename)
                val text = JSONArray(map.values.map { it.toJson() }).toString()
                atomicWrite(file, text)
            }
        }

        fun addIngredient(recipe: ApiRecipe, ingredient: ApiRecipe.Ingredient) {
            synchronized(map) {
                val id = recipe.id
                // A recipe's buying list is created on its first ingredient.
                if (!map.containsKey(id))
                    map.put(id, BuyingList(id))

                map.get(id)?.add(ingredient)
            }
        }

        fun removeIngredient(recipe: ApiRecipe, ingredient: ApiRecipe.Ingredient) {
            synchronized(map) {
                val id = recipe.id
                if (map.containsKey(id)) {
                    map.get(id)?.remove(ingredient)
                    // An emptied buying list is removed, so save writes no empty lists.
                    if (map.get(id)?.items?.size == 0)
                        map.remove(id)
                }
            }
        }

        /**
         * Recipes that have no buying list report false.
         */
        fun containsIngredient(recipe: ApiRecipe, ingredient: ApiRecipe.Ingredient): Boolean {
            val id = recipe.id
            if (!map.containsKey(id))
                return false

            return map.get(id)?.contains(ingredient) ?: false
        }
    }

}
