/*
 * Base application: subclasses fill the container in createServices, and each service then gets
 * the app create and terminate hooks.
 */
package de.qualatra.essenundtrinken.services

import android.app.Application

open class ServiceApplication : Application() {

    val services : ServiceContainer = ServiceContainer(this)

    override fun onCreate() {
        createServices()
        super.onCreate()

        // Iterates HashMap values, so the order in which services are notified is not defined.
        for (service in services.values()) {
            service.onAppCreated(this)
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        for (service in services.values()) {
            service.onAppTerminated(this)
        }
    }

    open fun createServices() {

    }

}
