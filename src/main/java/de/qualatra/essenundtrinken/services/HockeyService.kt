/*
 * Registers the crash manager with the app id each time any activity resumes, and also calls the
 * update check when that activity is the main one. Every other lifecycle override only delegates
 * to the empty interface defaults.
 */
package de.qualatra.essenundtrinken.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import de.qualatra.essenundtrinken.activities.MainActivity

import net.hockeyapp.android.CrashManager

class HockeyService(val services: ServiceContainer, val appId: String) : IAppService {

    companion object {
        val SERVICE_NAME = "HockeyService"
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

    /**
     * Skips the interface default, which is empty; since this runs on every resume, crash
     * registration repeats each time the user returns to an activity.
     */
    override fun onActivityResumed(activity: Activity) {
        checkForCrashes(activity)
        if (activity is MainActivity) {
            checkForUpdates(activity)
        }
    }

    fun checkForCrashes(context: Context) {
        // Uses the resumed activity as context together with the app id given to the constructor.
        CrashManager.register(context, appId)
    }

    fun checkForUpdates(context: Activity) {

    }


}
