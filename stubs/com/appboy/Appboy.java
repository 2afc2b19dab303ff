// Stand-in for Braze's Appboy: records custom events, opened/closed sessions and in-app message refresh requests; a session lasts while any activity holds it open.
package com.appboy;

import android.app.Activity;
import android.content.Context;

import com.appboy.models.outgoing.AppboyProperties;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Appboy {
    private static Appboy instance;

    public final List<Map.Entry<String, AppboyProperties>> customEvents = new ArrayList<>();
    public final List<Activity> openedSessions = new ArrayList<>();
    public final List<Activity> closedSessions = new ArrayList<>();
    public int inAppMessageRefreshes;
    public final Set<Activity> sessionHolders = new HashSet<>();

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) instance = new Appboy();
        return instance;
    }

    /** True when this opens a new session, i.e. no other activity holds one. */
    public synchronized boolean openSession(Activity activity) {
        openedSessions.add(activity);
        boolean isNew = sessionHolders.isEmpty();
        sessionHolders.add(activity);
        return isNew;
    }

    /** True when this closes the session, i.e. no other activity holds it. */
    public synchronized boolean closeSession(Activity activity) {
        closedSessions.add(activity);
        return sessionHolders.remove(activity) && sessionHolders.isEmpty();
    }

    public synchronized void requestInAppMessageRefresh() {
        inAppMessageRefreshes++;
    }

    public synchronized void logCustomEvent(String eventName, AppboyProperties properties) {
        customEvents.add(new AbstractMap.SimpleEntry<>(eventName, properties));
    }
}
