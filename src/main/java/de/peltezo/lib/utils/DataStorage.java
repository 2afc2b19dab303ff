/*
 * Persists string, long and boolean values in one private preferences file. The file is opened on
 * first use from whichever context arrives first and is then cached in a static field. Every
 * setter commits synchronously, and getters answer missing keys with "", 0 or false.
 */
package de.peltezo.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DataStorage {

    private static SharedPreferences pref;


    private static void initPreference(Context context) {
            if (pref == null) {
                    pref = context.getSharedPreferences("PELTEZO_DATA", Context.MODE_PRIVATE);
            }
    }

    public static void setValue(Context context, String key, String value) {
            initPreference(context);
            // commit() finishes writing before it returns, so a later read through this class sees
            // the new value.
            pref.edit().putString(key, value).commit();
    }

    public static void setValue(Context context, String key, long value) {
            initPreference(context);
            pref.edit().putLong(key, value).commit();
    }

    public static void setValue(Context context, String key, boolean value) {
            initPreference(context);
            pref.edit().putBoolean(key, value).commit();
    }

    public static String getStringValue(Context context, String key) {
            initPreference(context);
            return pref.getString(key, "");
    }

    public static long getLongValue(Context context, String key) {
            initPreference(context);
            return pref.getLong(key, 0);
    }

    public static boolean getBooleanValue(Context context, String key) {
            initPreference(context);
            return pref.getBoolean(key, false);
    }

    /**
     * Removes only the three identifier keys; values such as doNotAskUntil, tester or
     * optOutBlockingTime stay stored.
     */
    public static void clearData(Context context) {
            initPreference(context);
            SharedPreferences.Editor edit = pref.edit();
            edit.remove("appIdentifier");
            edit.remove("sampleIdentifier");
            edit.remove("participantIdentifier");
            edit.commit();
    }

}
