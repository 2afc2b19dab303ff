/*
 * Keeps two app settings in a private SharedPreferences file named "common": a migration id and a
 * tracking opt-out flag. Boolean settings go through optBool and putBool, which fall back to a
 * default when the key is absent and remove the key when given null. Every write uses apply, so
 * the new value is visible to later reads at once while the disk write is queued.
 */
package de.qualatra.essenundtrinken.services

import android.content.Context
import android.content.SharedPreferences

class EutPreferencesService(val services: ServiceContainer): IAppService {
    companion object {
        val SERVICE_NAME = "EutPreferencesService"
        private val KEY_DATA_OPTOUT = "data_opt_out"
        private val DEFAULT_DATA_OPTOUT = false
        private val KEY_MIGRATION_ID = "data_migration_id"
    }

    val preferences: SharedPreferences = services.application.getSharedPreferences("common", Context.MODE_PRIVATE)

    /**
     * Without an argument this reads the stored id, giving -1 if none was ever stored. With a
     * value it stores that value and returns it.
     */
    fun migrationId(updateValue: Int? = null): Int
    {
        if (updateValue == null)
            return preferences.getInt(KEY_MIGRATION_ID, -1)
        val editor = preferences.edit()
        editor.putInt(KEY_MIGRATION_ID, updateValue)
        editor.apply()
        return updateValue
    }

    /**
     * The fallback is returned whenever the key is missing.
     */
    fun optBool(key: String, fallback: Boolean): Boolean = if (preferences.contains(key))
        preferences.getBoolean(key, fallback) else fallback
    fun putBool(key: String, value: Boolean?) {
        val editor = preferences.edit()
        if (value == null) editor.remove(key) else editor.putBoolean(key, value)
        editor.apply()
    }

    /**
     * Stays false until a value is stored.
     */
    fun isTrackingDisabled(): Boolean = optBool(KEY_DATA_OPTOUT, DEFAULT_DATA_OPTOUT)

    // A null value removes the stored setting
    fun setTrackingDisabled(value: Boolean?) {
        putBool(KEY_DATA_OPTOUT, value)
    }
}
