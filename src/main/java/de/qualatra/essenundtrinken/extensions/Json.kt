/*
 * Lets Kotlin for-loops walk a JSONArray through JSONArrayIterator.
 */
package de.qualatra.essenundtrinken.extensions

import org.json.JSONArray

operator fun JSONArray.iterator() = JSONArrayIterator(this)
