/*
 * Body impulse, clamping and interpolation helpers for jbox2d values.
 */
package de.qualatra.essenundtrinken.extensions

import org.jbox2d.common.Vec2
import org.jbox2d.dynamics.Body

fun Body?.applyRandomImpulse(velocity: Float) {
    if (this != null) {
        // x lies in [-0.5, 0.5) and y in (-1, 0], so the direction never points toward positive y.
        val v = Vec2(Math.random().toFloat() - 0.5f, -Math.random().toFloat())
        v.normalize()
        if (!v.isValid) return
        // Scaling by mass makes the velocity change equal to velocity.
        val m = velocity * mass
        applyLinearImpulse(Vec2(v.x * m, v.y * m), position)
    }
}

fun clamp(min: Float, max: Float, v: Float) = Math.max(min, Math.min(max, v))

fun Vec2.clamp(min: Float, max: Float): Vec2 {
    return Vec2(clamp(min, max, x), clamp(min, max, y))
}

fun lerp(min: Float, max: Float, t: Float) = min + t * (max - min)
