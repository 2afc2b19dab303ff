/*
 * Ties Appboy sessions and in-app messages to activity lifecycle callbacks. Starting an activity
 * opens a session, and when openSession reports true, a flag makes the next resume request one
 * in-app message refresh. Resume and pause register and unregister the in-app message manager for
 * the visible activity, and stop closes the session. Each resume also checks the launching intent
 * for Appboy extras, logs them, and then replaces the intent.
 */
package de.qualatra.essenundtrinken.services

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.appboy.Appboy
import com.appboy.ui.inappmessage.AppboyInAppMessageManager
import de.qualatra.essenundtrinken.AppBoyReceiverService

class AppBoyService(
        val services: ServiceContainer
): IAppService {
    companion object {
        val SERVICE_NAME = "AppBoyService"

    }
    /**
     * Set in onActivityStarted and cleared in onActivityResumed, so one true result from
     * openSession triggers exactly one refresh request.
     */
    private var refreshMessageData = false

    override fun onActivityStarted(activity: Activity) {
        if(Appboy.getInstance(activity).openSession(activity)) {
            refreshMessageData = true
        }
    }

    override fun onActivityResumed(activity: Activity) {
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(activity)

        if(refreshMessageData) {
            Appboy.getInstance(services.application).requestInAppMessageRefresh()
            refreshMessageData = false
        }

        processIntent(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        Appboy.getInstance(services.application).closeSession(activity)
    }

    fun processIntent(activity: Activity) {
        val extras: Bundle? =  activity.intent.extras
        if(extras != null && "Appboy" == extras.getString(AppBoyReceiverService.SOURCE_KEY)) {
            val logString = convertBundleToAppboyLogString(extras)
            Log.d(activity.localClassName, logString)
        }
        // The intent is replaced after every check, so the same extras are not found again on a
        // later resume.
        activity.intent = Intent()
    }

    private fun convertBundleToAppboyLogString(bundle: Bundle?): String {
        if(bundle == null) {
            return "Received intent with null extras Bundle from Appboy."
        }
        var logString = "Received intent with extras Bundle of " +
                        "size " + bundle.size() +
                        " from Appboy containing [";
        for(key in bundle.keySet()) {
            logString += " '" + key + "':'" + bundle.get(key) + "'"
        }
        return logString + " ]."
    }

}
