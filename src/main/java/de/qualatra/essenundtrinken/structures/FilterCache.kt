/*
 * Runs filter searches in the background and caches results per filter list, so identical requests
 * made while a search is running share that one search. search turns the strings into a key, then
 * queues the callback on a running entry, answers at once from a finished one, or creates an entry
 * and starts a search. searchComplete stores the result and fires the queued callbacks. All list
 * access holds the lock on requests, and only the five newest entries are kept.
 */
package de.qualatra.essenundtrinken.structures

import android.os.AsyncTask
import android.util.Log

class FilterCache(val searchAction : (Collection<String>) -> Collection<ApiFilter>) {

    private val TAG = "FilterCache"
    private val MAX_CACHE = 5
    private val requests = ArrayList<RequestCache>()

    data class RequestCache(val hash : String) {
        var active = true
        var result : Collection<ApiFilter> = emptyList()
        val callbacks = ArrayList<(Collection<ApiFilter>) -> Unit>()
    }

    /**
     * The key depends on order: ["a","b"] gives "a###b", which is a different key from "b###a".
     */
    private fun getHash(filter: Collection<String>) = filter.joinToString("###")

    fun search(filter: Collection<String>, callback: (Collection<ApiFilter>) -> Unit) {
        val hash = getHash(filter)
        synchronized(requests) {
            val cache = requests.firstOrNull { it.hash == hash }
            if(cache != null) {
                if(cache.active) {
                    Log.d(TAG,"search : push 1 callback  : '$hash'")
                    cache.callbacks.add(callback)
                } else {
                    Log.d(TAG,"search : serve from cache : '$hash'")
                    // A cached result is delivered on the caller's thread while the lock is still
                    // held.
                    callback(cache.result)
                }
            } else {
                val cache = RequestCache(hash)
                cache.callbacks.add(callback)
                requests.add(cache)
                task({
                    searchAction(filter)
                },{
                    result ->
                    searchComplete(hash, result)
                })
            }
            // Removes the oldest entries first, including searches still running.
            while(requests.size > MAX_CACHE) {
                requests.removeAt(0)
            }
        }
    }

    private fun searchComplete(hash: String, result: Collection<ApiFilter>) {
        synchronized(requests) {
            val cache = requests.firstOrNull { it.hash == hash }
            // If the entry was evicted or flushed before the search finished, the result is
            // dropped and its callbacks never run.
            if (cache != null) {
                cache.result = result
                cache.active = false
                Log.d(TAG,"searchComplete : triggering ${cache.callbacks.size} callbacks : '$hash'")
                for (c in cache.callbacks) {
                    c(result)
                }
                cache.callbacks.clear()
            }
        }
    }

    fun flush() {
        synchronized(requests) {
            for(cache in requests) {
                cache.active = false
                cache.callbacks.clear()
            }
            requests.clear()
        }
    }

    fun <T> task(background: () -> T, complete: (T) -> Unit) {
        val task = object : AsyncTask<Void, Void, T>() {
            override fun doInBackground(vararg params: Void?): T {
                return background()
            }
            override fun onPostExecute(item: T) {
                complete(item)
            }
        }
        // Runs searches on the thread pool, so different filters can be searched at the same time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
