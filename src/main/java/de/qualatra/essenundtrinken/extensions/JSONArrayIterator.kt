/*
 * Iterates a JSONArray's elements in order; index is the last returned position, starting at -1.
 */
package de.qualatra.essenundtrinken.extensions

import org.json.JSONArray

class JSONArrayIterator(val json: JSONArray): Iterator<Any> {
    var index: Int = -1
    override fun next(): Any {
        index ++
        return json[index]
    }

    override fun hasNext(): Boolean {
        return index < json.length() - 1
    }
}
