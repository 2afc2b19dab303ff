/*
 * Holds a Google Analytics tracker for the given tracking id, built lazily from the container's
 * application. The tracker is created only on first access, which also turns on exception
 * reporting and asks Adjust for the advertising id to use as client id. Every lifecycle override
 * only delegates to the empty interface defaults.
 */
package de.qualatra.essenundtrinken.services

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.adjust.sdk.Adjust
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

class GAService(val services: ServiceContainer, val trackingId: String) : IAppService {

    companion object {
        val SERVICE_NAME = "GAService"
    }

    /**
     * The !! turns a null instance into a NullPointerException on first access.
     */
    val analytics by lazy { GoogleAnalytics.getInstance(services.application)!! }
    val tracker by lazy {
        val tracker = analytics.newTracker(trackingId)!!
        tracker.enableExceptionReporting(true)

        // the advertising id becomes the client id once Adjust has read it
        Adjust.getGoogleAdId(services.application) { googleAdId -> tracker.set("&cid", googleAdId) }
        // Returned without waiting for the advertising id callback, so hits sent before it runs do
        // not yet carry that client id.
        tracker
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        super.onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        super.onActivityDestroyed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        super.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)
    }

    override fun onAppCreated(application: Application) {
        super.onAppCreated(application)
    }

    override fun onAppTerminated(application: Application) {
        super.onAppTerminated(application)
    }

}
