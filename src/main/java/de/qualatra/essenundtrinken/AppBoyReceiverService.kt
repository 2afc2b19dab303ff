/*
 * Builds two action names from the app's package name and compares each incoming broadcast's
 * action against them. A pushed message is only logged. An opened notification routes the user
 * through AppboyNotificationUtils unless the intent says a custom action was clicked. Any other
 * action is logged and ignored.
 */
package de.qualatra.essenundtrinken

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.appboy.push.AppboyNotificationUtils

class AppBoyReceiverService : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val packageName = context.packageName
        // Both actions carry the runtime package name as a prefix, so they differ for each
        // application ID the app is built with.
        val pushReceivedAction = packageName + ".intent.APPBOY_PUSH_RECEIVED"
        val notificationOpenedAction = packageName + ".intent.APPBOY_NOTIFICATION_OPENED"

        val action = intent.action

        if (pushReceivedAction == action) {
            Log.d(TAG, "Received push notification.")
        } else if (notificationOpenedAction == action) {
            Log.d(TAG, "Opened push notification.")
            // A missing extra reads as false, so an intent without it takes the default routing
            // below.
            val customActionClicked = intent.getBooleanExtra("appboy_is_custom_action", false)
            if (!customActionClicked) {
                AppboyNotificationUtils.routeUserWithNotificationOpenedIntent(context, intent)
            }
        } else {
            Log.d(TAG, "Ignoring intent with unsupported action " + action + ".")
        }
    }

    companion object {

        val TAG = "AppBoyReceiverService"

        val SOURCE_KEY = "source"
    }
}
