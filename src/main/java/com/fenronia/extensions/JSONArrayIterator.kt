/*
 * Walks a JSONArray's elements in order as plain objects.
 */
package com.fenronia.extensions

import org.json.JSONArray

class JSONArrayIterator(val json: JSONArray) : Iterator<Any> {
	/**
	 * Holds the last returned position, so for length 2 hasNext is true at -1 and 0 and false at
	 * 1.
	 */
	var index: Int = -1
	
	override fun next(): Any = json[++index]
	
	override fun hasNext(): Boolean = index < json.length() - 1
}
