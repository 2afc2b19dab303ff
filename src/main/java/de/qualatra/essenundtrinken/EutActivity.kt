/*
 * Gives activity subclasses lazily resolved access to the application's service container and four
 * typed services looked up by name. Each lookup happens on first use and casts the result, so it
 * fails if the container holds no matching service.
 */
package de.qualatra.essenundtrinken

import android.support.v7.app.AppCompatActivity

import de.qualatra.essenundtrinken.services.EutApiService
import de.qualatra.essenundtrinken.services.EutPreferencesService
import de.qualatra.essenundtrinken.services.EutSessionService
import de.qualatra.essenundtrinken.services.EutTrackerService

open class EutActivity : AppCompatActivity() {

    /**
     * The cast to EutApplication needs the activity to be attached to its application. Accessing
     * this from a field initializer would fail.
     */
    val services by lazy {
        (application as EutApplication).services
    }

    val eutApi by lazy {
        services.get(EutApiService.SERVICE_NAME) as EutApiService
    }

    val eutTracker by lazy {
        services.get(EutTrackerService.SERVICE_NAME) as EutTrackerService
    }

    val eutSession by lazy {
        services.get(EutSessionService.SERVICE_NAME) as EutSessionService
    }

    val eutPreferences by lazy {
        services.get(EutPreferencesService.SERVICE_NAME) as EutPreferencesService
    }


}
