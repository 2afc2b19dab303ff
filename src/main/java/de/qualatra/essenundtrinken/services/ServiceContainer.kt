/*
 * Stores app services by unique name and registers each added one for the application's activity
 * lifecycle callbacks.
 */
package de.qualatra.essenundtrinken.services

import android.app.Application

class ServiceContainer(val application: Application) {

    private val services : HashMap<String, IAppService> = hashMapOf()

    /**
     * The cast is unchecked, so T must match the type stored under that name.
     */
    operator fun<T> get(name: String) : T {
        return services.get(name) as T
    }

    fun add(name: String, service: IAppService) {
        // A duplicate name throws before registering, so no service is registered twice.
        if (services.containsKey(name)) throw Exception("Service with key '$name' already exists")
        if (service is Application.ActivityLifecycleCallbacks) {
            application.registerActivityLifecycleCallbacks(service)
        }
        services.put(name, service)
    }

    fun values() : Collection<IAppService> {
        return services.values
    }

}
