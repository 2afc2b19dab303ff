// Stand-in for Braze's AppboyInAppMessageManager: records the activities registered and unregistered for in-app messages.
package com.appboy.ui.inappmessage;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppboyInAppMessageManager {
    private static final AppboyInAppMessageManager instance = new AppboyInAppMessageManager();

    public final List<Activity> registered = new ArrayList<>();
    public final List<Activity> unregistered = new ArrayList<>();

    public static AppboyInAppMessageManager getInstance() {
        return instance;
    }

    /**
     * This stub only records the activity, while Braze also uses it to show in-app messages.
     */
    public void registerInAppMessageManager(Activity activity) {
        registered.add(activity);
    }

    public void unregisterInAppMessageManager(Activity activity) {
        unregistered.add(activity);
    }
}
