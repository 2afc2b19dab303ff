/*
 * Reads a whole stream into one string in the given charset, UTF-8 by default, and closes it even
 * when reading throws.
 */
package de.qualatra.essenundtrinken.extensions

import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

fun InputStream.safeReadText(charset: Charset = Charsets.UTF_8) : String {
    return this.use { stream ->
        InputStreamReader(stream, charset).use { reader ->
            reader.readText()
        }
    }
}
