/*
 * Connects the Adjust SDK to the app lifecycle. On app creation it builds an AdjustConfig from the
 * token and an environment chosen by build type, then it forwards each activity resume and pause
 * to Adjust.
 */
package de.qualatra.essenundtrinken.services

import android.app.Activity
import android.app.Application
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import de.qualatra.essenundtrinken.BuildConfig

class AdjustService(
        val services: ServiceContainer,
        val appToken: String
): IAppService {
    companion object {
        val SERVICE_NAME = "AdjustService"
        /**
         * Any build type other than release, such as debug, makes the environment sandbox.
         */
        val isDebug by lazy { BuildConfig.BUILD_TYPE != "release" }
    }

    private val environment by lazy {
        if (isDebug) "sandbox" else "production"
    }

    override fun onAppCreated(application: Application) {
        val config = AdjustConfig(application, appToken, environment)
        Adjust.onCreate(config)
    }

    override fun onActivityResumed(activity: Activity) {
        Adjust.onResume()
    }

    override fun onActivityPaused(activity: Activity) {
        Adjust.onPause()
    }

}
