/*
 * Builds DynamicAttribute objects from a getter and setter pair, so that a typed value can be read
 * and written through a backing store. The dynamic factories back each attribute with one key of a
 * MutableMap<String, Any>, reading through typed opt lookups and writing the raw value back. The
 * json factories do the same against an org.json JSONObject. Each store is reached through a
 * supplier lambda that is called on every read and write, so the attribute follows whatever map or
 * object the supplier returns at that moment.
 */
package com.fenronia.extensions

import org.json.JSONObject

/**
 * Wraps the two lambdas as given, with no key or store, so the caller defines both directions.
 */
fun <T : Any?> dynamicAttr(getter: () -> T, setter: (T) -> Unit): DynamicAttribute<T> {
    return DynamicAttribute(getter, setter)
}

/**
 * The default is passed on to optString as a function rather than a value. The setter stores the
 * string unchanged, so a later read returns it as long as getMap still returns the same map.
 */
fun dynamicString(
    getMap: () -> MutableMap<String, Any>,
    key: String,
    default: () -> String = DynamicStringDefault
): DynamicAttribute<String> {
    return DynamicAttribute<String>(
        _get = { getMap().optString(key, default) },
        _set = { getMap()[key] = it }
    )
}

/**
 * The setter stores the Number without converting it, so the key may hold an Int, a Double or any
 * other Number subtype.
 */
fun dynamicNumber(
    getMap: () -> MutableMap<String, Any>,
    key: String,
    default: () -> Number = DynamicNumberDefault
): DynamicAttribute<Number> {
    return DynamicAttribute<Number>(
        _get = { getMap().optNumber(key, default) },
        _set = { getMap()[key] = it }
    )
}

fun dynamicInt(
    getMap: () -> MutableMap<String, Any>,
    key: String,
    default: () -> Int = DynamicIntDefault
): DynamicAttribute<Int> {
    return DynamicAttribute<Int>(
        _get = { getMap().optInt(key, default) },
        _set = { getMap()[key] = it }
    )
}

fun dynamicFloat(
    getMap: () -> MutableMap<String, Any>,
    key: String,
    default: () -> Float = DynamicFloatDefault
): DynamicAttribute<Float> {
    return DynamicAttribute<Float>(
        _get = { getMap().optFloat(key, default) },
        _set = { getMap()[key] = it }
    )
}

fun dynamicLong(
    getMap: () -> MutableMap<String, Any>,
    key: String,
    default: () -> Long = DynamicLongDefault
): DynamicAttribute<Long> {
    return DynamicAttribute<Long>(
        _get = { getMap().optLong(key, default) },
        _set = { getMap()[key] = it }
    )
}

fun dynamicDouble(
    getMap: () -> MutableMap<String, Any>,
    key: String,
    default: () -> Double = DynamicDoubleDefault
): DynamicAttribute<Double> {
    return DynamicAttribute<Double>(
        _get = { getMap().optDouble(key, default) },
        _set = { getMap()[key] = it }
    )
}

fun dynamicBool(
    getMap: () -> MutableMap<String, Any>,
    key: String,
    default: () -> Boolean = DynamicBoolDefault
): DynamicAttribute<Boolean> {
    return DynamicAttribute<Boolean>(
        _get = { getMap().optBoolean(key, default) },
        _set = { getMap()[key] = it }
    )
}

fun dynamicArray(
    getMap: () -> MutableMap<String, Any>,
    key: String,
    default: () -> Array<Any> = DynamicArrayDefault
): DynamicAttribute<Array<Any>> {
    return DynamicAttribute<Array<Any>>(
        _get = { getMap().optArray(key, default) as Array<Any> },
        _set = { getMap()[key] = it }
    )
}

fun dynamicList(
    getMap: () -> MutableMap<String, Any>,
    key: String,
    default: () -> List<*> = DynamicListDefault
): DynamicAttribute<List<*>> {
    return DynamicAttribute<List<*>>(
        _get = { getMap().optList(key, default) },
        _set = { getMap()[key] = it }
    )
}

/**
 * Reads use JSONObject.optString, which returns default when the key is absent. Writes call put,
 * which replaces any earlier value under that key.
 */
fun jsonString(source: () -> JSONObject, key: String, default: String = ""): DynamicAttribute<String> {
    return DynamicAttribute({ source().optString(key, default) }, { s ->
        source().put(key, s)
    })
}

/**
 * optInt also accepts other numeric values; a stored 3.9, for example, reads back as 3.
 */
fun jsonInt(source: () -> JSONObject, key: String, default: Int = 0): DynamicAttribute<Int> {
    return DynamicAttribute({ source().optInt(key, default) }, { source().put(key, it) })
}

/**
 * The value is read with optDouble and narrowed with toFloat. The default is widened to Double
 * first so that it fits optDouble.
 */
fun jsonFloat(source: () -> JSONObject, key: String, default: Float = 0f): DynamicAttribute<Float> {
    return DynamicAttribute({ source().optDouble(key, default.toDouble()).toFloat() }, { f ->
        source().put(key, f)
    })
}

fun jsonLong(source: () -> JSONObject, key: String, default: Long = 0): DynamicAttribute<Long> {
    return DynamicAttribute({ source().optLong(key, default) }, { source().put(key, it) })
}

fun jsonDouble(source: () -> JSONObject, key: String, default: Double = 0.0): DynamicAttribute<Double> {
    return DynamicAttribute({ source().optDouble(key, default) }, { source().put(key, it) })
}

/**
 * Besides real booleans, optBoolean also accepts the strings "true" and "false" in any letter
 * case.
 */
fun jsonBoolean(source: () -> JSONObject, key: String, default: Boolean = false): DynamicAttribute<Boolean> {
    return DynamicAttribute({ source().optBoolean(key, default) }, { source().put(key, it) })
}
