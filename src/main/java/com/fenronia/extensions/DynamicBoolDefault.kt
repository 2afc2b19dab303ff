/*
 * Singleton function returning false as a Boolean default supplier.
 */
package com.fenronia.extensions

internal object DynamicBoolDefault : () -> Boolean {
    override fun invoke(): Boolean = false
}
