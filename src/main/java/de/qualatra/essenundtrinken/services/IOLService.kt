/*
 * Ties an audience measurement session to the app and activity lifecycles and logs screen views.
 * The session starts when the app is created, hears of every activity start and stop, and ends on
 * app termination. A second session runs only while the main activity is in the foreground, from
 * resume to pause. Screen views are dropped when the preferences service reports tracking as
 * disabled.
 */
package de.qualatra.essenundtrinken.services

import android.app.Activity
import android.app.Application
import android.os.Bundle

import de.qualatra.essenundtrinken.BuildConfig
import de.qualatra.essenundtrinken.activities.MainActivity
import de.infonline.lib.IOLEventType
import de.infonline.lib.IOLSession
import de.peltezo.lib.IRLSession

class IOLService(val services: ServiceContainer, val offerId : String) : IAppService {

    companion object {
        val SERVICE_NAME = "IOLService"

        /**
         * Any build type other than "release" counts as debug, so "debug" gives true and "release"
         * gives false.
         */
        val isDebug : Boolean by lazy { "release" != BuildConfig.BUILD_TYPE }
    }

    /**
     * Looked up by name on first use, so the preferences service must be in the container under
     * that name before trackScreen is first called.
     */
    private val preferences : EutPreferencesService by lazy {  services.get<EutPreferencesService>(EutPreferencesService.SERVICE_NAME) }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        super.onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        super.onActivityDestroyed(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        super.onActivitySaveInstanceState(activity, outState)
    }

    override fun onAppCreated(application: Application) {
        IOLSession.initIOLSession(application, offerId, isDebug)
        IOLSession.startSession()
    }

    override fun onAppTerminated(application: Application) {
        IOLSession.terminateSession()
    }

    override fun onActivityStarted(activity: Activity) {
        IOLSession.onActivityStart()
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        if (activity is MainActivity) {
            IRLSession.initIRLSession(activity, offerId, isDebug)
            IRLSession.startSession()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        if (activity is MainActivity) {
            IRLSession.terminateSession()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        IOLSession.onActivityStop()
    }

    fun trackScreen(name: String) {
        if (preferences.isTrackingDisabled()) return
        IOLSession.logEvent(IOLEventType.ViewAppeared, name, "")
    }


}
