/*
 * Formats a duration in seconds as hours and minutes, dropping leftover seconds; e.g. 3720 gives
 * "1 h 2 min", and under 60 gives an empty string.
 */
package de.qualatra.essenundtrinken.formatters

class DurationFormatter() : IUnitFormatter {
    override fun format(value: Double): String {
        var mins = (value / 60).toInt()
        val result = mutableListOf<String>()
        if (mins >= 60) {
            val hours = mins / 60
            mins %= 60
            result.add("$hours h")
        }
        if (mins > 0) {
            result.add("$mins min")
        }
        return result.joinToString(" ")
    }
}
