/*
 * Extension functions that read an org.json array by index, or convert between org.json trees and
 * plain Kotlin maps, arrays and collections. Each collect function calls the matching opt getter
 * once per index, so its result has length() entries in index order. toMap and toList recurse
 * through each other to turn nested JSON into Kotlin values; fromMap and fromCollection recurse
 * through each other to build nested JSON.
 */
package com.fenronia.extensions

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.iterator(): JSONArrayIterator {
    return JSONArrayIterator(this)
}

/**
 * The callback gets the index and the whole array rather than the element, so it picks its own
 * getter; its return value is discarded, unlike in mapIndex.
 */
fun <R> JSONArray.eachIndex(callback: (index: Int, array: JSONArray) -> R) {
    for(i in 0 until this.length())
        callback(i, this)
}

/**
 * Elements come straight from opt, so a JSON null reaches the callback as JSONObject.NULL, not as
 * Kotlin null.
 */
fun <R> JSONArray.eachObject(callback: (obj: Any?) -> R) {
    for(i in 0 until this.length())
        callback(this.opt(i))
}

fun <R> JSONArray.mapIndex(transform: (index: Int, array: JSONArray) -> R): Collection<R> {
    val size = this.length()
    val result = ArrayList<R>()
    for (i in 0 until size) {
        result.add(transform(i, this))
    }
    return result
}

fun <R> JSONArray.mapObjects(transform: (obj: Any?) -> R): Collection<R> {
    val size = this.length()
    val result = ArrayList<R>()
    for (i in 0 until size) {
        result.add(transform(this.opt(i)))
    }
    return result
}

fun JSONArray.collectStrings(): Collection<String> {
    val result = ArrayList<String>()
    for(i in 0 until this.length()) {
        result.add(this.optString(i))
    }
    return result
}

fun JSONArray.collectInts(fallback: Int = 0): Collection<Int> {
    val result = ArrayList<Int>()
    for(i in 0 until this.length()) {
        result.add(this.optInt(i, fallback))
    }
    return result
}

fun JSONArray.collectLongs(fallback: Long = 0): Collection<Long> {
    val result = ArrayList<Long>()
    for(i in 0 until this.length()) {
        result.add(this.optLong(i, fallback))
    }
    return result
}

/**
 * This fallback has no default. Values are read as doubles and then narrowed, so 0.1 comes back as
 * the nearest Float.
 */
fun JSONArray.collectFloats(fallback: Float): Collection<Float> {
    val result = ArrayList<Float>()
    for(i in 0 until this.length()) {
        result.add(this.optDouble(i, fallback.toDouble()).toFloat())
    }
    return result
}

fun JSONArray.collectDoubles(fallback: Double = 0.0): Collection<Double> {
    val result = ArrayList<Double>()
    for(i in 0 until this.length()) {
        result.add(this.optDouble(i, fallback))
    }
    return result
}

fun JSONArray.collectBooleans(fallback: Boolean = false): Collection<Boolean> {
    val result = ArrayList<Boolean>()
    for(i in 0 until this.length()) {
        result.add(this.optBoolean(i, fallback))
    }
    return result
}

/**
 * Entries that are not objects become null, so each index still gets one slot.
 */
fun JSONArray.collectJSONObjects(): Collection<JSONObject?> {
    val result = ArrayList<JSONObject?>()
    for(i in 0 until this.length()) {
        result.add(this.optJSONObject(i))
    }
    return result
}

fun JSONArray.collectJSONArrays(): Collection<JSONArray?> {
    val result = ArrayList<JSONArray?>()
    for(i in 0 until this.length()) {
        result.add(this.optJSONArray(i))
    }
    return result
}

fun JSONArray.collectObjects(): Collection<Any?> {
    val result = ArrayList<Any?>()
    for(i in 0 until this.length()) {
        result.add(this.opt(i))
    }
    return result
}

// Recursively converts nested objects to maps, nested arrays to object arrays and JSON null to null.
fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    for(key in this.keys()) {
        when (val value = this[key]) {
            is JSONObject -> result[key] = value.toMap()
            is JSONArray ->  result[key] = value.toList()
            JSONObject.NULL -> result[key] = null
            else -> result[key] = value
        }
    }
    return result
}

/**
 * Returns an Array sized to length() and filled by index; nested values recurse through toMap and
 * this function.
 */
fun JSONArray.toList(): Array<Any?> {
    val result = arrayOfNulls<Any?>(this.length())
    for (idx in 0 until this.length()) {
        result[idx] = when (val value = this[idx]) {
            is JSONObject -> value.toMap()
            is JSONArray -> value.toList()
            JSONObject.NULL -> null
            else -> value
        }
    }
    return result
}

// Recursively puts the map's entries into this object; arrays and collections become JSON arrays, null becomes JSON null.
fun JSONObject.fromMap(map: Map<*, *>): JSONObject {
    // Keys go through toString, so a null key becomes "null", and keys with equal string forms
    // overwrite each other, with the later one kept.
    for ((key, value) in map) {
        // Array<*> is turned into a list first; primitive arrays such as IntArray match no branch
        // and are put unchanged.
        when(value) {
            is Map<*, *> -> this.put(key.toString(), JSONObject().fromMap(value))
            is Array<*> -> this.put(key.toString(), JSONArray().fromCollection(value.toList()))

            is Collection<*> -> this.put(key.toString(), JSONArray().fromCollection(value))
            null ->  this.put(key.toString(), JSONObject.NULL)

            else -> this.put(key.toString(), value)
        }
    }
    return this
}
/**
 * Element i is put at index i, so a fresh array fills in order, while a non-empty array has those
 * positions replaced.
 */
fun JSONArray.fromCollection(collection: Collection<*>): JSONArray {
    for ((idx, value) in collection.withIndex()) {
        when(value) {
            is Map<*, *> -> this.put(idx, JSONObject().fromMap(value))
            is Array<*> -> this.put(idx, JSONArray().fromCollection(value.toList()))
            is Collection<*> -> this.put(idx, JSONArray().fromCollection(value))
            null -> this.put(idx, JSONObject.NULL)
            else -> this.put(idx, value)
        }
    }
    return this
}
