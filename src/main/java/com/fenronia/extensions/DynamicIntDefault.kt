/*
 * Singleton function returning zero as an Int default supplier.
 */
package com.fenronia.extensions

internal object DynamicIntDefault : () -> Int {
    override fun invoke(): Int = 0
}
