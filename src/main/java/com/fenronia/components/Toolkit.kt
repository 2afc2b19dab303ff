/*
 * Parses a "width:height" text into a ratio, returning null when no usable number is found.
 */
package com.fenronia.components

class Toolkit {
    companion object {
        // "1:1", "16:9", 16f / 9f
        fun ratioFromString(ratio: String): Float? {
            return ratio
                    .split(":")
                    .map { it.trim() }
                    .filter { Regex("\\d+").matches(it) }
                    .map { it.toFloat() }
                    .filter { it > 0 }
                    .take(2)
                    .run {
                        when {
                            // Parts that are not plain digits, or are 0, are dropped first, so
                            // "1.5:2" keeps only "2" and yields 2/2 = 1, and a lone number divides
                            // by itself.
                            this.size > 0 -> this.first() / this.last()
                            else -> null
                        }
                    }
        }
    }
}
