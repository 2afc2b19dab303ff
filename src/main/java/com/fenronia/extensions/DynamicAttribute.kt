package com.fenronia.extensions

import kotlin.reflect.KProperty

/**
 * Property delegate forwarding reads and writes to the lambdas; record and property are ignored.
 */
class DynamicAttribute<T>(
    val getter: () -> T,
    val setter: (T) -> Unit
) {
    operator
    fun getValue(record: Any, property: KProperty<*>): T = getter()
    
    operator
    fun setValue(record: Any, property: KProperty<*>, value: T) = setter(value)

}
