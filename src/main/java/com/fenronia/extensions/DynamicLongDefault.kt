/*
 * Singleton function returning 0L as a Long default supplier.
 */
package com.fenronia.extensions

internal object DynamicLongDefault : () -> Long {
    override fun invoke(): Long = 0L
}
