/*
 * Property delegate that sends each read to _get and each write to _set, ignoring the owner and
 * property.
 */
package com.fenronia.extensions

import kotlin.reflect.KProperty

class DynamicAttribute<T>(
    val _get: () -> T,
    val _set: (T) -> Unit
) {
    operator
    fun getValue(record: Any, property: KProperty<*>): T = _get()
    
    operator
    fun setValue(record: Any, property: KProperty<*>, value: T) = _set(value)

}
