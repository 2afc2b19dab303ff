/*
 * Checks how FilterCache shares work. The lookup handed to it records each token list it runs on
 * and then blocks on a latch, so several searches stay pending together until the test releases
 * the gate. Every finished search appends its filter names to got.
 */
package de.qualatra.essenundtrinken

import de.qualatra.essenundtrinken.runUntil
import de.qualatra.essenundtrinken.structures.ApiFilter
import de.qualatra.essenundtrinken.structures.FilterCache
import java.util.Collections
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilterCacheTest {
    private val runs = Collections.synchronizedList(ArrayList<Collection<String>>())
    private val gate = CountDownLatch(1)
    /**
     * Maps each token to a filter named after it, so the names in a result equal the tokens
     * searched.
     */
    private val cache = FilterCache { runs.add(it); gate.await(); it.map { name -> ApiFilter(name, name) } }
    private val got = ArrayList<List<String>>()
    private fun search(vararg tokens: String) = cache.search(tokens.toList()) { got.add(it.map { f -> f.name }) }

    @Test
    fun identicalSearchesShareOneRunAndFinishedOnesAreServedFromTheCache() {
        search("Eier")
        search("Eier")
        search("Milch", "Eier")
        gate.countDown()
        runUntil { got.size == 3 }
        search("Eier")
        assertEquals(listOf("Eier"), got[3])
        // Only two runs happen. The duplicate Eier search joined the pending one, and the fourth
        // Eier was answered from the cache.
        assertEquals(setOf(listOf("Eier"), listOf("Milch", "Eier")), runs.toSet())
        assertEquals(2, runs.size)
        assertEquals(3, got.count { it == listOf("Eier") })
    }

    @Test
    fun aFlushedSearchDropsItsResultAndTheNextOneRunsAgain() {
        search("Eier")
        // Flushing while the first Eier run is blocked discards its result. Both runs happen, but
        // only one callback arrives.
        cache.flush()
        search("Eier")
        gate.countDown()
        runUntil { runs.size == 2 && got.size == 1 }
        assertEquals(listOf(listOf("Eier")), got)
    }
}
