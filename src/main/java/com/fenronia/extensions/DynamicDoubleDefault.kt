/*
 * Singleton function returning 0.0 as a Double default supplier.
 */
package com.fenronia.extensions

internal object DynamicDoubleDefault : () -> Double {
    override fun invoke(): Double = 0.0
}
