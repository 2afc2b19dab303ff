/*
 * Shifts each view layer vertically by the scroll offset times 0.1·(index+1): layer 0 moves by
 * 0.1×, layer 2 by 0.3×. Null layers are skipped.
 */
package de.qualatra.essenundtrinken.fragments

import android.view.View

interface WithParallaxEffect {
    fun getParallaxLayerCount(): Int
    fun getParallaxLayer(index: Int): View?

    fun getParallaxStrength(index: Int) = 0.1f * (index + 1)

    fun updateParallaxEffect(scrollOffset: Float) {
        (0..(getParallaxLayerCount() - 1)).forEach { i ->
            getParallaxLayer(i)?.translationY = scrollOffset * getParallaxStrength(i)
        }
    }
}
