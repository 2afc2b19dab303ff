/*
 * A predicate that is true only for JSONObject values, for filtering mixed collections.
 */
package de.qualatra.essenundtrinken.structures

import org.json.JSONObject

@Suppress("RemoveRedundantQualifierName")
object ApiRecipeJsonObjectFilter : (Any) -> Boolean {
    override fun invoke(json: Any) = json is JSONObject
}
