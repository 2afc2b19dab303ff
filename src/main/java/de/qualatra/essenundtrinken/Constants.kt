/*
 * Holds the fixed item limits used by autocomplete, recipe results, inspiration lists and dialogs,
 * bubbles, and the stored history.
 */
package de.qualatra.essenundtrinken

class Constants {
    companion object {
        val DISPLAY_MAX_AUTOCOMPLETE_ITEMS: Int = 4
        val DISPLAY_MAX_RECIPE_RESULT_ITEMS: Int = 3
        val DISPLAY_MAX_INSPIRATION_ITEMS: Int = 3
        val DISPLAY_MAX_INSPIRATION_DIALOG_ITEMS: Int = 8
        val DISPLAY_MAX_BUBBLE_ITEMS: Int = 40
        val MAX_HISTORY_ITEMS: Int = 100
    }
}
