/*
 * Tests the extension functions. It checks how the get and opt functions convert numbers, strings
 * and booleans, and how the dynamic and json delegates fall back to defaults and write into their
 * source. It also checks how JSON turns into maps and arrays and back again.
 */
package com.fenronia.extensions

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric's runner, since only its android-all holds a working org.json.
@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    /**
     * data is a var, and every delegate reaches it through a lambda, so assigning a new map moves
     * all of these properties to that map at once.
     */
    class Record(var data: MutableMap<String, Any>) {
        var name by dynamicString({ data }, "name")
        var count by dynamicInt({ data }, "count")
        var price by dynamicDouble({ data }, "price")
        var ok by dynamicBool({ data }, "ok")
        var tags by dynamicList({ data }, "tags")
        var parts by dynamicArray({ data }, "parts")
    }

    class JsonRecord(val json: JSONObject) {
        var count by jsonInt({ json }, "count", 5)
        var on by jsonBoolean({ json }, "on")
    }

    @Test
    fun numbersAndBooleansConvertByTheirRules() {
        val map: Map<String, Any> = mapOf("int" to 3, "text" to "3.9", "bad" to "x", "one" to 1, "oneLong" to 1L,
                "oneDouble" to 1.0, "true" to "true", "TRUE" to "TRUE", "flag" to true)
        // getNumber keeps the Int 3 as an Int but parses "3.9" into a Double. getInt truncates
        // "3.9" to 3, and optNumber gives 3.0 for the Int 3.
        assertEquals(3, map.getNumber("int"))
        assertEquals(3.9, map.getNumber("text"))
        assertEquals(3, map.getInt("text"))
        assertEquals(3L, map.getLong("int"))
        assertEquals(3.0, map.optNumber("int"))
        assertEquals("3", map.getString("int"))
        // Unparseable text throws NumberFormatException, while a missing key throws
        // ClassCastException instead of returning null.
        assertThrows(NumberFormatException::class.java) { map.getNumber("bad") }
        assertThrows(ClassCastException::class.java) { map.getNumber("missing") }
        // (List.map here would be this package's Optional map.)
        assertEquals(listOf(true, false, true, false, true), listOf(map.getBoolean("one"), map.getBoolean("oneDouble"),
                map.getBoolean("true"), map.getBoolean("TRUE"), map.getBoolean("flag")))
        // The Int 1, the Long 1, the exact string "true" and true all read true. The Double 1.0
        // and "TRUE" read false, and optBoolean keeps false for them even with a default of true,
        // because the key is present.
        assertEquals(listOf(true, true, false, false), listOf(map.optBoolean("one", true), map.getBoolean("oneLong"), map.optBoolean("oneDouble", true),
                map.optBoolean("TRUE", true)))
        assertThrows(ClassCastException::class.java) { map.getBoolean("missing") }
    }

    @Test
    fun missingOrUnreadableValuesTakeTheDefaultsAndDelegatesUseTheCurrentSource() {
        val map: Map<String, Any> = mapOf("bad" to "x", "five" to 5)
        // The opt functions fall back on missing or unparseable values, and optString turns the
        // Int 5 into "5".
        assertEquals(7, map.optInt("bad", 7))
        assertEquals(2.5, map.optDouble("missing", 2.5), 0.0)
        assertTrue(map.optBoolean("missing", true))
        assertEquals("5", map.optString("five", "-"))
        assertEquals("-", map.optString("missing", "-"))
        assertThrows(ClassCastException::class.java) { map.getString("missing") }

        val record = Record(mutableMapOf("count" to "4", "tags" to arrayOf("a")))
        // The defaults are "", 0.0 and false. The string "4" reads as 4, and the tags array reads
        // as a list.
        assertEquals(listOf("", 4, 0.0, false, listOf("a")), listOf(record.name, record.count, record.price, record.ok, record.tags))
        assertEquals(0, record.parts.size)
        record.name = "Suppe"
        record.ok = true
        // Setters write straight into the current map under the property's own key.
        assertEquals("Suppe", record.data["name"])
        assertEquals(true, record.data["ok"])
        // After the swap, name reads its default again, and the nested map under parts reads as
        // the array of its values, 1 then 2.
        record.data = mutableMapOf("parts" to mapOf("x" to 1, "y" to 2))
        assertEquals("", record.name)
        assertArrayEquals(arrayOf<Any>(1, 2), record.parts)

        val json = JsonRecord(JSONObject())
        assertEquals(5, json.count)
        assertFalse(json.on)
        json.count = 8
        // Only count was set, so it is the only key written; reading on left the object unchanged.
        assertEquals("""{"count":8}""", json.json.toString())
        // map gives null for a null receiver and otherwise applies the function, giving 5 for
        // "Suppe".
        assertNull((null as String?).map { it.length })
        assertEquals(5, "Suppe".map { it.length })
    }

    @Test
    fun jsonBecomesMapsAndArraysAndGoesBack() {
        val text = """{"name":"Suppe","kcal":250,"tags":["warm",{"vegan":true}],"nutrition":{"fat":1.5},"note":null}"""
        @Suppress("UNCHECKED_CAST")
        val map = JSONObject(text).toMap() as Map<String, Any>
        assertEquals("Suppe", map["name"])
        // A JSON integer comes back as an Int, arrays become Array, and nested objects become Map.
        assertEquals(250, map["kcal"])
        val tags = map["tags"] as Array<*>
        assertEquals("warm", tags[0])
        assertEquals(mapOf("vegan" to true), tags[1])
        // JSON null is kept as a present key with a null value rather than being dropped.
        assertTrue(map.containsKey("note"))
        assertNull(map["note"])
        // getAtPath walks nested maps key by key and gives null when a step is not a map, as with
        // the string under name.
        assertEquals(1.5, map.getAtPath("nutrition", "fat"))
        assertNull(map.getAtPath("name", "fat"))
        assertEquals(listOf("warm", mapOf("vegan" to true)), map.getList("tags"))
        // fromMap rebuilds the original text exactly, keeping the key order and the null.
        assertEquals(text, JSONObject().fromMap(map).toString())

        // Nested lists become nested arrays, and a null entry becomes JSON null.
        assertEquals("""["a",null,[1]]""", JSONArray().fromCollection(listOf("a", null, listOf(1))).toString())
        // The list keeps all three slots: "x" becomes 0, and 2.7 is truncated to 2.
        assertEquals(listOf(1, 0, 2), JSONArray("""[1, "x", 2.7]""").collectInts().toList())
        // The iterator yields the raw elements in their order.
        assertEquals(listOf<Any>(1, "x"), JSONArray("""[1, "x"]""").iterator().asSequence().toList())
    }
}
