package de.qualatra.essenundtrinken.structures

import de.qualatra.essenundtrinken.formatters.DurationFormatter

internal object ApiRecipeMinutesFormatter : (Int) -> String {
    override fun invoke(minutes: Int): String {
        // Multiplies by 60.0, so 90 minutes is passed on as 5400.0.
        return DurationFormatter().format(minutes * 60.0)
    }
}
