/*
 * Animates a bubble's view from startSize to targetSize pixels with an overshoot, re-centering the
 * view on its body's position every frame.
 */
package de.qualatra.essenundtrinken.components

import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.Transformation
import de.qualatra.essenundtrinken.extensions.lerp

class BubbleResizeAnimation(val layout: BubbleViewLayout, val bubble: Bubble, val startSize: Int, val targetSize: Int) : Animation() {

    private val scale: Float

    init {
        // The layout scale is read once here, so later changes to it are not seen during this
        // animation.
        scale = layout.currentScaleFactor()
        interpolator = OvershootInterpolator()
    }

    override fun applyTransformation(time: Float, t: Transformation) {
        val currentView = bubble.view
        val currentBody = bubble.body
        // Without a view or a body there is nothing to place, so the animation stops itself.
        if (currentView == null || currentBody == null) {
            cancel()
            return
        }
        // time has already passed through the OvershootInterpolator, so currentSize briefly passes
        // targetSize before settling on it.
        val currentSize = lerp(startSize.toFloat(), targetSize.toFloat(), time)
        val viewWidth = Math.max(1, currentView.width).toFloat()
        val viewHeight= Math.max(1, currentView.height).toFloat()
        val bodyX = currentBody.position.x * scale
        val bodyY = currentBody.position.y * scale
        currentView.translationX = bodyX - 0.5f * viewWidth
        currentView.translationY = bodyY - 0.5f * viewHeight
        currentView.scaleX = currentSize / viewWidth
        currentView.scaleY = currentSize / viewHeight
    }

    override fun willChangeBounds() = true
}
