/*
 * Mirrors EutActivity's lazy service lookups for fragments. It reaches the container through the
 * static EutApplication.instance rather than the host activity, so a lookup does not depend on the
 * fragment being attached. It also provides two empty hooks for subclasses.
 */
package de.qualatra.essenundtrinken

import android.support.v4.app.Fragment

import de.qualatra.essenundtrinken.services.EutApiService
import de.qualatra.essenundtrinken.services.EutPreferencesService
import de.qualatra.essenundtrinken.services.EutSessionService
import de.qualatra.essenundtrinken.services.EutTrackerService
import de.qualatra.essenundtrinken.services.ServiceContainer

open class EutFragment : Fragment() {

    val services: ServiceContainer by lazy {
        // Using !! means the first access throws a NullPointerException if EutApplication.instance
        // has not been set yet.
        EutApplication.instance!!.services
    }


    val eutTracker: EutTrackerService by lazy {
        services.get(EutTrackerService.SERVICE_NAME) as EutTrackerService
    }

    val eutSession: EutSessionService by lazy {
        services.get(EutSessionService.SERVICE_NAME) as EutSessionService
    }

    val eutApi: EutApiService by lazy {
        services.get(EutApiService.SERVICE_NAME) as EutApiService
    }

    val eutPreferences: EutPreferencesService by lazy {
        services.get(EutPreferencesService.SERVICE_NAME) as EutPreferencesService
    }


    /**
     * Does nothing by default, so subclasses override it only when they need to react.
     */
    open fun onTabOpened() {}


    /**
     * Also empty, so callers can invoke it on any EutFragment without a type check.
     */
    open fun trackScreen() {}
}
