/*
 * Interleaves extra rows, such as ad boxes, into a RecyclerView adapter's record list. Subclasses
 * supply the record count, and each Spec says how many rows it inserts for that count and at which
 * record indices. updateLookups rebuilds a position-to-view-type map after a full data change or
 * on attach, and getItemCount adds every spec's row count to the record count.
 * getRecordIndexFromPosition maps a position back to a record by subtracting the inserted rows at
 * or before it, and caches the answer.
 */
package com.fenronia.components

import android.support.v7.widget.RecyclerView

/**
 * Entries in an adapter can be interleaved with ad boxes at positions given by specs
 */

abstract class AdapterWithAds<T: RecyclerView.ViewHolder>(
        val specs: Array<Spec> = arrayOf()
): RecyclerView.Adapter<T>() {

    data class Spec(
            val viewType: Int,
            val start: Int = 0,
            val offset: Int = 0,
            val repeat: Boolean = false,
            val endElement: Boolean = false) {

        /**
         * Example: start 2, offset 3, repeat, 10 records gives (10-2)/3+1 = 3 rows, at record
         * indices 2, 5 and 8. An end element always counts once, and a non-repeating spec counts
         * once only when the records reach start+offset.
         */
        fun getRepeatCount(forRecordCount: Int): Int {
            return when {
                this.endElement -> 1
                // A repeating spec needs a positive offset; with offset 0 no branch matches and
                // the count is 0.
                this.repeat && this.offset > 0 -> {
                    val count = forRecordCount - start
                    when {
                        count >= 0 -> count / offset + 1
                        else -> 0
                    }
                }
                !this.repeat && forRecordCount >= this.start + this.offset -> 1
                else -> 0
            }
        }
    }

    data class IndexSpec(var recordIndex: Int, var spec: Spec)

    /**
     * Holds inserted rows only; any position missing here is a record.
     */
    private val viewLookup = HashMap<Int, Int>()
    /**
     * Cleared on every rebuild, because inserted rows shift record positions.
     */
    private val indexLookup = HashMap<Int, Int>()

    init {
        /**
         * Only onChanged is overridden, so range notifications such as item inserts leave both
         * lookups as they are.
         */
        this.registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                this@AdapterWithAds.updateLookups()
            }
        })
    }

    // Records held before the first full data change get their ad positions when attached.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        updateLookups()
    }

    private fun updateLookups() {
        this.indexLookup.clear()
        this.viewLookup.clear()
        val recordCount = this.getRecordCount()
        val postSpecs: MutableList<IndexSpec> = ArrayList()
        this.specs.forEach { spec ->
            (0 until spec.getRepeatCount(recordCount)).forEach {
                if (spec.endElement) {
                    // Index recordCount sorts end elements after every record.
                    postSpecs.add(IndexSpec(recordCount, spec))
                } else {
                    postSpecs.add(IndexSpec(spec.start + it * spec.offset, spec))
                }
            }
        }
        // Each inserted row pushes later rows down one, so position = record index + rows already
        // placed. Example: rows at record indices 2 and 5 land at positions 2 and 6.
        postSpecs.sortedBy {
            it.recordIndex
        }.forEachIndexed { index, indexSpec ->
            this.viewLookup.put(indexSpec.recordIndex + index, indexSpec.spec.viewType)
        }
    }

    /**
     * Records also report type 0, so a spec whose viewType is 0 looks like a record here.
     */
    override fun getItemViewType(position: Int): Int = this.viewLookup[position] ?: 0

    override fun getItemCount(): Int {
        val recordCount = this.getRecordCount()
        return this.specs.fold(recordCount) { acc, spec -> acc + spec.getRepeatCount(recordCount) }
    }

    abstract fun getRecordCount(): Int

    fun getRecordIndexFromPosition(position: Int): Int {
        return this.indexLookup[position] ?: run {
            // Example: rows at positions 2 and 6, position 7 gives 7 - 2 = record 5.
            val recordIndex = position - this.viewLookup
                    .filter { it.key <= position }
                    .size
            this.indexLookup.put(position, recordIndex)
            recordIndex
        }
    }
}
