/*
 * Turns a JSONObject into an ApiRecipe. Any exception thrown by fromJson is logged and turned into
 * null, so a bad entry gives null instead of throwing.
 */
package de.qualatra.essenundtrinken.structures

import android.util.Log
import org.json.JSONObject

@Suppress("RemoveRedundantQualifierName")
internal object ApiRecipeFromJsonOrNull : (JSONObject) -> ApiRecipe? {
    override fun invoke(jsonObject: JSONObject): ApiRecipe? {
        return try {
            ApiRecipe.fromJson(jsonObject)
        } catch (e: Exception) {
            Log.e("ApiRecipe", "fromJson failed", e)
            null
        }
    }
}
