/*
 * Builds GET requests for the recipe and filter endpoints and turns their JSON bodies into arrays
 * or objects. Each endpoint method starts from baseUri, appends a path and query parameters, and
 * passes the URL to getArray or getObject. Those two call callJsonApi and keep the content only
 * when the call succeeded and the body has the expected JSON type. Collections are sent as JSON
 * array text in a single query parameter. Most array endpoints turn a failed or mistyped response
 * into an empty JSONArray, while getIngredients, getCookeries and getRecipe return null instead.
 */
package de.qualatra.essenundtrinken.services

import android.net.Uri
import de.qualatra.essenundtrinken.extensions.callJsonApi
import de.qualatra.essenundtrinken.structures.ApiResponse
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class EutApiService(
        val services: ServiceContainer
): IAppService {
    companion object {
        val SERVICE_NAME = "EutApiService"
    }

    /**
     * Every request path is appended to this base, so changing it redirects all endpoints at once.
     * The system property eut.api.url sets it (read at the first request).
     */
    val baseUri by lazy { Uri.parse(System.getProperty("eut.api.url", "https://recipeapp.example/"))!! }

    /**
     * A fresh builder on each call keeps the paths and parameters of one request out of the next.
     */
    private fun buildUri() : Uri.Builder {
        return baseUri.buildUpon()
    }

    /**
     * The inject callback receives the whole response along with the array, but only on success,
     * and by default it does nothing. Null means the call failed or the body was not an array.
     */
    fun getArray(url: String, inject: (ApiResponse, JSONArray) -> Unit = {_, _ -> }) : JSONArray? {
        val response = URL(url).callJsonApi()
        val content = response.content

        if(response.success && content is JSONArray) {
            inject(response, content)
            return content
        }

        return null
    }

    fun getObject(url: String) : JSONObject? {
        val response = URL(url).callJsonApi()
        val content = response.content

        if(response.success && content is JSONObject) {
            return content
        }

        return null
    }

    fun filter(filter: Collection<String>): JSONArray {
        // For a filter of a and b, the parameter value is the text ["a","b"], which the builder
        // then percent-encodes.
        val url = buildUri()
                .appendEncodedPath("filter")
                .appendQueryParameter("filter", JSONArray(filter).toString())
                .toString()
        return getArray(url) ?: JSONArray()
    }

    fun getIngredients(): JSONArray? {
        val url = buildUri()
                .appendEncodedPath("filter/ingredients")
                .appendQueryParameter("limit", "1000")
                .toString()

        return getArray(url)
    }

    fun getCookeries(): JSONArray? {
        val url = buildUri()
                .appendEncodedPath("filter/cookeries")
                .appendQueryParameter("limit", "1000")
                .toString()

        return getArray(url)
    }

    fun autocompleteIngredient(search: String, filter: Collection<String>): JSONArray {
        val url = buildUri()
                .appendEncodedPath("filter/ingredients/autocomplete")
                .appendQueryParameter("search", search)
                .appendQueryParameter("filter", JSONArray(filter).toString())
                .toString()
        return getArray(url) ?: JSONArray()
    }

    fun suggestIngredients(filter: Collection<String>): JSONArray {
        val url = buildUri()
                .appendEncodedPath("filter/ingredients/suggest")
                .appendQueryParameter("filter", JSONArray(filter).toString())
                .toString()
        return getArray(url) ?: JSONArray()
    }

    /**
     * The ids are sent as one JSON array, so 3 and 7 become [3,7].
     */
    fun getRecipes(ids: Collection<Int>): JSONArray {
        val url = buildUri()
                .appendEncodedPath("recipes")
                .appendQueryParameter("ids", JSONArray(ids).toString())
                .toString()

        return getArray(url) ?: JSONArray()
    }

    /**
     * limit is sent as decimal text, and exclude is sent as a JSON array of ids, in the same way
     * as filter.
     */
    fun searchRecipes(filter: Collection<String>, limit: Int, exclude: Collection<Int>): JSONArray {
        val url = buildUri()
                .appendEncodedPath("recipes/search")
                .appendQueryParameter("filter", JSONArray(filter).toString())
                .appendQueryParameter("limit", limit.toString())
                .appendQueryParameter("exclude", JSONArray(exclude).toString())
                .toString()
        return getArray(url) ?: JSONArray()
    }

    fun getRandomRecipes(filter: Collection<String>, limit: Int, exclude: Collection<Int>): JSONArray {
        val url = buildUri()
                .appendEncodedPath("recipes/random")
                .appendQueryParameter("filter", JSONArray(filter).toString())
                .appendQueryParameter("limit", limit.toString())
                .appendQueryParameter("exclude", JSONArray(exclude).toString())
                .toString()
        return getArray(url) ?: JSONArray()
    }

    fun getRecipesOfTheDay(): JSONArray {
        val url = buildUri()
                .appendEncodedPath("recipes/of_the_day")
                .toString()
        return getArray(url) ?: JSONArray()
    }

    /**
     * The id becomes a path segment, so 42 gives recipes/42. Null means the call failed or the
     * body was not an object.
     */
    fun getRecipe(id: Int): JSONObject? {
        val url = buildUri()
                .appendEncodedPath("recipes/$id")
                .toString()

        return getObject(url)
    }
}
