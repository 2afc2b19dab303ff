/*
 * Singleton function returning an empty read-only list as default supplier.
 */
package com.fenronia.extensions

internal object DynamicListDefault : () -> List<Any> {
    override fun invoke(): List<Any> = listOf()
}
