/*
 * Extends the platform's activity lifecycle callbacks with app-level create and terminate hooks,
 * and gives every method an empty body so implementers override only what they need.
 */
package de.qualatra.essenundtrinken.services

import android.app.Activity
import android.app.Application
import android.os.Bundle

interface IAppService : Application.ActivityLifecycleCallbacks {

    /**
     * ServiceApplication calls this once per service, after super.onCreate.
     */
    fun onAppCreated(application: Application) {
    }

    fun onAppTerminated(application: Application) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

}
