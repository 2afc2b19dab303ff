/*
 * Singleton function returning a new empty array as a default supplier.
 */
package com.fenronia.extensions

internal object DynamicArrayDefault : () -> Array<Any> {
    override fun invoke(): Array<Any> = arrayOf()
}
