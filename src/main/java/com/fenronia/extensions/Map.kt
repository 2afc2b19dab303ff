/*
 * Typed accessors over maps of loosely typed values, such as decoded JSON. The get functions throw
 * TypeCastException when the key is missing or holds an unusable type. The opt functions return a
 * default instead. Their value-default overloads wrap the default in a lambda and delegate, so the
 * default is only evaluated on fallback. Int, Long, Float and Double accessors go through
 * getNumber or optNumber and then narrow the result, and getAtPath walks nested maps by key.
 */
package com.fenronia.extensions

/**
 * A nested map yields its values in the map's iteration order, and a collection is copied into an
 * array. A missing key gives null, which fails the Array check and throws.
 */
fun Map<String,Any>.getArray(key:String): Array<*> {
    val result=this[key]
    if(result is Map<*,*>){
        return (result as Map<String,Any>).values.toTypedArray()
    }
    if(result is Collection<*>){
        return (result as Collection<Any>).toTypedArray()
    }
    if(result !is Array<*>){
        throw TypeCastException()
    }
    return result
}

/**
 * Coerces the same way as getArray, but into a list. An existing List is returned as is, not
 * copied.
 */
fun Map<String,Any>.getList(key:String): List<*>{
    val result=this[key]
    if(result is List<*>){
        return result
    }
    if(result is Collection<*>){
        return (result as Collection<Any>).toList()
    }
    if(result is Array<*>){
        return (result as Array<Any>).toList()
    }
    if(result !is Map<*,*>){
        throw TypeCastException()
    }
    return result.values.toList()
}

fun Map<String,*>.optArray(key:String,default:Array<*> = arrayOf<Any>()):Array<*>{
    return optArray(key) { default }
}

fun Map<String,*>.optArray(key:String, default:()->Array<*>):Array<*>{
    val result = this[key]
    if (result is List<*>) {
        return (result as List<Any>).toTypedArray()
    }
    if (result is Collection<*>) {
        return (result as Collection<Any>).toTypedArray()
    }
    if (result is Array<*>) {
        return result as Array<Any>
    }
    if (result is Map<*, *>) {
        return (result as Map<Any, Any>).values.toTypedArray()
    }
    return default()
}

fun Map<String,Any>.optList(key:String,default:List<*> = listOf<Any>()):List<*>{
    return optList(key) { default }
}

fun Map<String,Any>.optList(key:String, default:()->List<*>):List<*>{
    val result=this[key]
    if(result is List<*>){
        return result
    }
    if(result is Collection<*>){
        return (result as Collection<Any>).toList()
    }
    if(result is Array<*>){
        return result.toList()
    }
    if(result is Map<*,*>){
        return (result as Map<Any,Any>).values.toList()
    }
    return default()
}

/**
 * Any non-null value is turned into a string, so 42 becomes "42". Only a missing key or a null
 * value throws.
 */
fun Map<String,Any>.getString(key:String):String{
    val result=this[key]
    if(result is String){
        return result
    }
    if(result==null){
        throw TypeCastException()
    }
    return result.toString()
}

fun Map<String,Any>.optString(key:String, default:String = ""):String {
    return optString(key) { default }
}

fun Map<String,Any>.optString(key:String, default:()->String = {""}):String{
    val result = this[key]
    if (result is String) {
        return result
    }
    if(result==null){
        return default()
    }
    return result.toString()
}

/**
 * A Number is returned with its own type. A String is parsed as a double, so "2.5" gives 2.5,
 * while "abc" throws NumberFormatException rather than TypeCastException.
 */
fun Map<String,*>.getNumber(key:String): Number {
    val result = this[key]
    if (result is Number) {
        return result
    }
    if (result !is String) {
        throw TypeCastException()
    }
    return result.toDouble()
}

fun Map<String,*>.getBoolean(key: String): Boolean {
    val result = this[key]
    if (result is Boolean) {
        return result
    }
    if (result is Number) {
        // Boxed equality matches only an Int 1 or a Long 1, so 1.0 or 2 yields false.
        return result == 1 || result == 1L
    }
    if (result !is String) {
        throw TypeCastException()
    }
    // Only the exact lowercase "true" gives true, so "TRUE" yields false.
    return result == "true"
}

fun Map<String,*>.optBoolean(key: String, default:Boolean = false): Boolean {
    return optBoolean(key) { default }
}

fun Map<String,*>.optBoolean(key: String, default: () -> Boolean): Boolean {
    val result = this[key]
    if (result is Boolean) {
        return result
    }
    if (result is Number) {
        return result == 1 || result == 1L
    }
    if(result is String){
        return result == "true"
    }
    return default()
}

fun Map<String,*>.optNumber(key: String, default: Number = 0): Number {
    return optNumber(key) { default }
}

/**
 * Any number comes back as a Double. An unparsable string falls back to default, just like a
 * missing key or a value of another type.
 */
fun Map<String,*>.optNumber(key: String, default: () -> Number): Number {
    val result = this[key]
    if (result is Number) {
        return result.toDouble()
    }
    if (result is String) {
        try {
            return result.toDouble()
        }catch (e: NumberFormatException){
            return default()
        }
    }

    return default()
}

/**
 * Narrowing truncates toward zero, so the string "3.9" parses to 3.9 and returns 3.
 */
fun Map<String,*>.getInt(key: String): Int {
    return getNumber(key).toInt()
}

fun Map<String,*>.optInt(key: String, default: Int=0): Int {
    return optNumber(key,default).toInt()
}

fun Map<String,Any>.optInt(key:String, default:()->Int):Int{
    return optNumber(key, default).toInt()
}

fun Map<String,*>.getLong(key: String): Long {
    return getNumber(key).toLong()
}

fun Map<String,*>.optLong(key:String, default:Long=0):Long{
    return optNumber(key,default).toLong()
}

fun Map<String,Any>.optLong(key:String, default:()->Long):Long{
    return optNumber(key, default).toLong()
}

fun Map<String,*>.getFloat(key: String): Float {
    return getNumber(key).toFloat()
}

fun Map<String,*>.optFloat(key:String, default:Float=0F):Float{
    return optNumber(key,default).toFloat()
}

fun Map<String,Any>.optFloat(key:String, default:()->Float):Float{
    return optNumber(key, default).toFloat()
}

fun Map<String,*>.getDouble(key: String): Double {
    return getNumber(key).toDouble()
}

fun Map<String,*>.optDouble(key:String, default:Double = 0.0):Double{
    return optNumber(key,default).toDouble()
}

fun Map<String,Any>.optDouble(key:String, default:()->Double):Double{
    return optNumber(key, default).toDouble()
}

/**
 * Each path element looks up the next level. Once a level is not a map, the result becomes null
 * and stays null. For example, ("a","b") on {a={b=5}} gives 5, while on {a=5} it gives null. An
 * empty path returns the receiver itself.
 */
fun Map<String,Any>.getAtPath(vararg path:String):Any?{
    //traverses a map with a given path.
    var data:Any? = this

    for(property in path){
        data=if(data is Map<*,*>) (data as Map<String,Any>)[property] else null
    }

    return data
}
