/*
 * Converts filter entries between org.json objects and ApiFilter instances, filling in defaults
 * for missing keys when reading and writing the same keys back out. The array parser logs and
 * skips entries that fail, and by default rescales the scores so that the highest one becomes 1.0.
 */
package de.qualatra.essenundtrinken.structures

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

data class ApiFilter(var name: String, var displayName: String, var image: String = "", var score: Float = 1.0f) {
    var autocomplete = false
    var bubble = false

    companion object {
        fun fromJson(json: JSONObject): ApiFilter {
            val name = json.getString("name")
            var display_name = json.optString("display_name", name)
            // fall back to the name when the display name is missing or a literal "null"
            if(display_name.isBlank() || display_name == "null") {
                display_name = name
            }
            val image = json.optString("image_url", "")
            val score = json.optDouble("score", 1.0).toFloat()
            return ApiFilter(name, display_name, image, score).apply {
                autocomplete = json.optBoolean("autocomplete", false)
                // When "bubble" is absent from the JSON it defaults to true here, whereas a
                // directly constructed instance starts with false.
                bubble = json.optBoolean("bubble", true)
            }
        }

        fun fromJson(json: JSONArray, normalizeScore: Boolean = true): ArrayList<ApiFilter> {
            val filters = ArrayList<ApiFilter>()
            for(i in 0 until json.length()) {
                // An item that is not an object, or has no "name", throws and is dropped, so the
                // result can be shorter than the array.
                try {
                    val item = json.getJSONObject(i)
                    filters.add(fromJson(item))
                } catch(e: Exception) {
                    Log.e("ApiFilter", "fromJson() failed", e)
                }
            }
            if(normalizeScore)
                normalizeScoreValues(filters)

            return filters
        }

        // scales all scores relative to the highest one
        fun normalizeScoreValues(items: ArrayList<ApiFilter>) {
            // For example, scores 2 and 4 become 0.5 and 1.0. An empty list falls back to 1.0 and
            // is left unchanged.
            val topScore = items.map { it.score }.maxOrNull() ?: 1.0f
            items.forEach {
                it.score /= topScore
            }
        }
    }

    /**
     * Overwrites this instance in place, so every holder of this reference sees the other filter's
     * values.
     */
    fun copyFrom(other: ApiFilter) {
        autocomplete = other.autocomplete
        bubble = other.bubble
        name = other.name
        displayName = other.displayName
        image = other.image
        score = other.score
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("name", name)
        json.put("display_name", displayName)
        json.put("image_url", image)
        json.put("score", score)
        json.put("autocomplete", autocomplete)
        json.put("bubble", bubble)
        return json
    }
}
