/*
 * Singleton function returning the Int zero as a numeric default.
 */
package com.fenronia.extensions

internal object DynamicNumberDefault : () -> Int {
    override fun invoke(): Int = 0
}
