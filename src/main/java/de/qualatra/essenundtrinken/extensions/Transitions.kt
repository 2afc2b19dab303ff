/*
 * Animates the next layout change of a view group by fading and moving children at once over 250
 * ms with deceleration.
 */
package de.qualatra.essenundtrinken.extensions

import android.os.Build
import android.transition.ChangeBounds
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

fun beginDelayedTransition(view: ViewGroup) {
    // Transition APIs exist only from Lollipop; older versions change layout without animation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        TransitionManager.beginDelayedTransition(view, TransitionSet().apply {
            setOrdering(TransitionSet.ORDERING_TOGETHER)
            addTransition(Fade(Fade.OUT))
            addTransition(ChangeBounds())
            addTransition(Fade(Fade.IN))
            setDuration(250)
            setInterpolator(DecelerateInterpolator())
        })
    }
}
