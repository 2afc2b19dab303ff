// Stand-in for Braze's AppboyNotificationUtils: records each opened-notification intent and opens the app's launch activity with its extras.
package com.appboy.push;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AppboyNotificationUtils {
    public static final List<Intent> routedIntents = new ArrayList<>();

    public static void routeUserWithNotificationOpenedIntent(Context context, Intent intent) {
        routedIntents.add(intent);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            context.startActivity(launch.putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
