/*
 * Singleton function returning 0.0f as a Float default supplier.
 */
package com.fenronia.extensions

internal object DynamicFloatDefault : () -> Float {
    override fun invoke(): Float = 0.0f
}
