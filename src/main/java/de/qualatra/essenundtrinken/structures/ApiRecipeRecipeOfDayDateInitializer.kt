/*
 * Parses recipe_of_day_date into a Date. The result is null when the value is blank or missing,
 * and also when the text does not match the pattern, in which case the failure is logged.
 */
package de.qualatra.essenundtrinken.structures

import android.util.Log
import com.fenronia.extensions.optString
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ApiRecipeRecipeOfDayDateInitializer(private val recipe: ApiRecipe) : () -> Date? {
    override fun invoke(): Date? {
        val dateString = recipe.attributes.optString("recipe_of_day_date", "")

        return if (dateString.isBlank()) {
            null
        } else {
            // Locale.US lets the English day and month names parse on any device locale. A new
            // formatter is made on each call, so no SimpleDateFormat instance is shared between
            // threads.
            val format = SimpleDateFormat("EEE, d MMM yyy HH:mm:ss ZZZZ", Locale.US)
            try {
                format.parse(dateString)
            } catch (e: ParseException) {
                Log.e("ApiRecipe", "Failed to parse date:", e)
                null
            }
        }
    }
}
