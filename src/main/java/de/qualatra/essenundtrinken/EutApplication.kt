/*
 * Registers the app's services when ServiceApplication calls createServices. Each service goes
 * into the services container under its own SERVICE_NAME, and each is built with that same
 * container. The companion holds the keys that are passed to the tracking and crash services. It
 * also holds instance, which is null until createServices has run and which only this class can
 * set.
 */
package de.qualatra.essenundtrinken

import de.qualatra.essenundtrinken.services.AdjustService
import de.qualatra.essenundtrinken.services.AppBoyService
import de.qualatra.essenundtrinken.services.EutApiService
import de.qualatra.essenundtrinken.services.EutPreferencesService
import de.qualatra.essenundtrinken.services.EutSessionService
import de.qualatra.essenundtrinken.services.EutStorageService
import de.qualatra.essenundtrinken.services.EutTrackerService
import de.qualatra.essenundtrinken.services.GAService
import de.qualatra.essenundtrinken.services.HockeyService
import de.qualatra.essenundtrinken.services.IOLService
import de.qualatra.essenundtrinken.services.ServiceApplication

/**
 * The app's application: registers every service and keeps itself in instance for the fragments.
 */
class EutApplication : ServiceApplication() {

    companion object {
        var instance: EutApplication? = null
            private set

        // the app's keys for the tracking and crash services
        val ADJUST_APP_TOKEN = "eut4adjust01"
        val GA_TRACKING_ID = "UA-00000000-1"
        val HOCKEY_APP_ID = "0123456789abcdef0123456789abcdef"
        val IOL_OFFER_ID = "eut"
    }

    override fun createServices() {
        // Set before any service is built, so instance already points to this application while
        // the constructors below run.
        instance = this
        services.add(EutPreferencesService.SERVICE_NAME, EutPreferencesService(services))
        services.add(EutApiService.SERVICE_NAME, EutApiService(services))
        services.add(EutStorageService.SERVICE_NAME, EutStorageService(services))
        services.add(EutSessionService.SERVICE_NAME, EutSessionService(services))
        // This service and three of the ones below take their key from the companion constants,
        // which are read at the moment each one is constructed.
        services.add(GAService.SERVICE_NAME, GAService(services, GA_TRACKING_ID))
        services.add(AdjustService.SERVICE_NAME, AdjustService(services, ADJUST_APP_TOKEN))
        services.add(AppBoyService.SERVICE_NAME, AppBoyService(services))
        services.add(HockeyService.SERVICE_NAME, HockeyService(services, HOCKEY_APP_ID))
        services.add(IOLService.SERVICE_NAME, IOLService(services, IOL_OFFER_ID))
        // Added after all the others; the order of the add calls is also the order in which the
        // constructors run.
        services.add(EutTrackerService.SERVICE_NAME, EutTrackerService(services))
    }
}
