/*
 * Keeps a shopping list as an ordered list of string keys, each built from an ingredient's name
 * and quantity, and converts it to and from org.json objects. The ingredient overloads of
 * contains, add and remove build the key with makeKey and then call the string overloads, so add
 * skips keys already present and remove acts only on keys that are present.
 */
package de.qualatra.essenundtrinken.structures

import android.util.Log
import de.qualatra.essenundtrinken.extensions.iterator
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BuyingList(var id: Int = -1) {
    val items: ArrayList<String> = ArrayList()

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        val itemsArray = JSONArray()
        items.forEach { itemsArray.put(items.indexOf(it), it) }
        json.put("items", itemsArray)
        return json
    }

    operator fun contains(ingredient: ApiRecipe.Ingredient) = contains(makeKey(ingredient))
    operator fun contains(key: String) = key in items

    fun add(ingredient: ApiRecipe.Ingredient) {
        add(makeKey(ingredient))
    }

    fun add(key: String) {
        if (!contains(key)) {
            items.add(key)
        }
    }

    fun remove(ingredient: ApiRecipe.Ingredient) {
        remove(makeKey(ingredient))
    }

    fun remove(key: String) {
        if (contains(key)) {
            items.remove(key)
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): BuyingList {
            val list = BuyingList()
            // getInt and getJSONArray throw JSONException when their key is missing, and the array
            // overload catches that.
            list.id = json.getInt("id")
            for (item in json.getJSONArray("items")) {
                if (item is String) list.items.add(item)
            }
            return list
        }

        fun fromJson(json: JSONArray): Collection<BuyingList> {
            val lists: ArrayList<BuyingList> = ArrayList()
            // A list that fails to parse is logged and left out instead of aborting the whole
            // array.
            for (i in 0..(json.length() - 1)) {
                try {
                    val item = fromJson(json.getJSONObject(i))
                    lists += item
                } catch (e: Exception) {
                    Log.e("BuyingListItem", "fromJson failed", e)
                }
            }
            return lists
        }

        fun makeKey(ingredient: ApiRecipe.Ingredient) = "${ingredient.name} ${ingredient.quantity}"
    }
}
