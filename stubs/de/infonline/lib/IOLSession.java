// Stand-in for INFOnline's IOLSession: records the session's offer id and debug flag, starts/terminations, activity starts/stops and logged events.
package de.infonline.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class IOLSession {
    public static String offerId;
    public static boolean debug;
    public static int sessionsStarted;
    public static int sessionsTerminated;
    public static int activityStarts;
    public static int activityStops;
    /** Each event as {type, code, comment}. */
    public static final List<Object[]> events = new ArrayList<>();

    public static void initIOLSession(Context context, String offerIdentifier, boolean debugMode) {
        offerId = offerIdentifier;
        debug = debugMode;
    }

    public static void startSession() {
        sessionsStarted++;
    }

    public static void terminateSession() {
        sessionsTerminated++;
    }

    public static void onActivityStart() {
        activityStarts++;
    }

    public static void onActivityStop() {
        activityStops++;
    }

    public static synchronized void logEvent(IOLEventType type, String code, String comment) {
        events.add(new Object[]{type, code, comment});
    }
}
