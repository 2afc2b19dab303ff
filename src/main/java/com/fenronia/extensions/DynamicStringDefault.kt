/*
 * Singleton function returning the empty string as a String default supplier.
 */
package com.fenronia.extensions

internal object DynamicStringDefault : () -> String {
    override fun invoke(): String = ""
}
