/*
 * Decides whether the user is still inside a stored blocking window. The user counts as locked
 * while now is before doNotAskUntil plus optOutBlockingTime, both read as milliseconds.
 */
package de.peltezo.lib.utils;

import android.content.Context;

import java.util.Date;

public final class DataValidator {

    private final static String TAG = DataValidator.class.getCanonicalName();

    public static boolean isUserCurrentlyLocked(Context context) {

        long lockTime = DataStorage.getLongValue(context, "doNotAskUntil");
        Date dateTime = new Date(lockTime);
        IRLogger.logDebugMessage(TAG, "Lock Date: " + dateTime.toString());
        long temporaryBlockingTime = DataStorage.getLongValue(context, "optOutBlockingTime");

        long now = System.currentTimeMillis();
        // Example: doNotAskUntil 1000 and optOutBlockingTime 500 give 1500. With neither key
        // stored the sum is 0, and the user counts as unlocked.
        long endLockTime = lockTime + temporaryBlockingTime;
        if (now < endLockTime) {
            IRLogger.logDebugMessage(TAG, "User is locked until " + new Date(endLockTime).toString());
            // temporary user is blocked
            return true;
        } else {
            // user is not blocked
            return false;
        }
    }

}
