/*
 * Holds one bubble's content and score, links it to its physics Body and BubbleView, and derives
 * the body radius and font size from the score. updateViewBounds turns the body's position and
 * radius into translation and scale on the view. The companion shares one Random for spawn
 * parameters.
 */
package de.qualatra.essenundtrinken.components

import de.qualatra.essenundtrinken.extensions.lerp
import java.util.Random
import org.jbox2d.common.Vec2
import org.jbox2d.dynamics.Body

class Bubble {

    var identifier: String = ""
    var text: String = ""
    var image: String = ""
    /**
     * The score is used directly as the interpolation fraction for bodyRadius and fontSize,
     * through currentScoreScale.
     */
    var score: Float = 0f
    // the scale is always read from the score
    var currentScoreScale: Float = 0.5f
        get() = score
    var bodyRadius: Float = 0f
        get() = lerp(MIN_RADIUS, MAX_RADIUS, currentScoreScale)
    var fontSize: Float = 0f
        get() {
            // Texts longer than 30 characters shrink the font further, by up to ADJUST_FONT_SIZE
            // by the time they reach 60 characters; 45 characters gives a fraction of 15 / 30 =
            // 0.5.
            val baseSize = lerp(MIN_FONT_SIZE, MAX_FONT_SIZE, currentScoreScale)
            val length = Math.max(text.length - ADJUST_TEXT_SIZE_MIN, 0)
            val range = ADJUST_TEXT_SIZE_MAX - ADJUST_TEXT_SIZE_MIN
            val adjustment = lerp(0f, ADJUST_FONT_SIZE, length.toFloat() / range)
            return baseSize - adjustment
        }
    var active: Boolean = false
    var transparent: Boolean = false

    var body: Body? = null
    var view: BubbleView? = null
    var touchOffset: Vec2 = Vec2(0f, 0f)

    companion object {

        val MIN_RADIUS = 1f
        val MAX_RADIUS = 2.25f
        val MIN_FONT_SIZE = 8f
        val MAX_FONT_SIZE = 21f
        val ADJUST_FONT_SIZE = 2f
        val ADJUST_TEXT_SIZE_MIN = 30
        val ADJUST_TEXT_SIZE_MAX = 60
        val MIN_SPAWN_VELOCITY = 0.0f
        val MAX_SPAWN_VELOCITY = 0.2f
        val MIN_GRAVITY_SCALE = 0.25f
        val MAX_GRAVITY_SCALE = 1f
        val SAFE_BORDER_IN_DP = 15

        val random = Random()

        fun nextGravityScale() = lerp(MIN_GRAVITY_SCALE, MAX_GRAVITY_SCALE, random.nextFloat())
        fun nextSpawnVelocity() = lerp(MIN_SPAWN_VELOCITY, MAX_SPAWN_VELOCITY, random.nextFloat())
        fun nextRadius() = lerp(MIN_RADIUS, MAX_RADIUS, random.nextFloat())
    }

    /**
     * scale turns body units into pixels before the border is subtracted; bodyRadius 2 at scale 50
     * gives 100 - 15 = 85, and small bodies go negative.
     */
    fun viewRadius(scale: Float) = (bodyRadius * scale - SAFE_BORDER_IN_DP).toInt()
    fun viewWidth(scale: Float) = 2 * viewRadius(scale)

    fun updateViewBounds(scale: Float) {
        val currentView = view
        val currentBody = body
        if (currentView == null || currentBody == null) {
            return
        }
        // Negative widths are clamped to 0, and the view size is floored at 1 so an unmeasured
        // view does not divide by zero.
        val targetSize = Math.max(0, viewWidth(scale)).toFloat()
        val xScale = targetSize / Math.max(1, currentView.width).toFloat()
        val yScale = targetSize / Math.max(1, currentView.height).toFloat()
        val bodyX = currentBody.position.x * scale
        val bodyY = currentBody.position.y * scale
        val halfSize = 0.5f * targetSize
        currentView.translationX = bodyX - halfSize
        currentView.translationY = bodyY - halfSize
        currentView.scaleX = xScale
        currentView.scaleY = yScale
    }
}
