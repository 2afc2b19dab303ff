/*
 * Forwards tagged debug, error and info messages to the Android log, but only while the shared
 * static mode is ON; it starts OFF.
 */
package de.peltezo.lib.utils;

import android.util.Log;

import de.peltezo.lib.DebugMode;

public class IRLogger {

    public static DebugMode mode = DebugMode.OFF;

    IRLogger() {
    }

    public static void logDebugMessage(String tag, String message) {
        if (mode == DebugMode.ON)
            Log.d(tag, message);
    }

    public static void logErrorMessage(String tag, String message) {
        if (mode == DebugMode.ON)
            Log.e(tag, message);
    }

    public static void logInfoMessage(String tag, String message) {
        if (mode == DebugMode.ON)
            Log.i(tag, message);
    }

}
