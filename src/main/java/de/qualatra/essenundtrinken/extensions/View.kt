/*
 * Toggles view visibility, with the caller choosing the hidden state: invisible or gone.
 */
package de.qualatra.essenundtrinken.extensions

import android.view.View

fun View.setVisible(visible: Boolean, otherwise: Int) {
    visibility = if (visible) View.VISIBLE else otherwise
}

fun View.setVisibleElseGone(visible: Boolean) = setVisible(visible, View.GONE)
