package de.peltezo.lib;

import android.app.Activity;

import de.peltezo.lib.model.tasks.LocalSavedRequestTask;
import de.peltezo.lib.model.tasks.MemberInvitationTask;
import de.peltezo.lib.services.PeltezoServiceImpl;
import de.peltezo.lib.utils.DataStorage;
import de.peltezo.lib.utils.DataValidator;
import de.peltezo.lib.utils.IRLogger;
import de.peltezo.lib.utils.NetworkTester;

import java.lang.ref.WeakReference;

/**
 * Peltezo Survey Library
 *
 * The library's entry: one session per activity, opened with initIRLSession and startSession and
 * closed with terminateSession.
 */
public class IRLSession {

    private static final String TAG = IRLSession.class.getCanonicalName();

    /**
     * Weak, so the session does not keep a closed activity in memory.
     */
    private static WeakReference<Activity> activity;

    private static MemberInvitationTask memberInvitationTask;

    IRLSession() {
    }

    /**
     * Stores the app identifier and sets the log mode. The activity shows the invitation dialog.
     */
    public static void initIRLSession(Activity activity, String appIdentifier, boolean debug) {
        IRLSession.activity = new WeakReference<>(activity);
        IRLogger.mode = debug ? DebugMode.ON : DebugMode.OFF;
        DataStorage.setValue(activity, "appIdentifier", appIdentifier);
    }

    /**
     * Resends the locally saved measure points, then asks the server for a member invitation.
     * Nothing is sent while offline, and no invitation is asked for while the user is locked.
     */
    public static void startSession() {
        Activity activity = IRLSession.activity != null ? IRLSession.activity.get() : null;

        if (activity == null) {
            IRLogger.logErrorMessage(TAG, "Session not initialised, call initIRLSession first.");
            return;
        }
        if (NetworkTester.getConnection(activity) == null) {
            IRLogger.logDebugMessage(TAG, "No network connection.");
            return;
        }

        // Plain execute() runs the tasks one after another, so saved requests go out before the
        // invitation is asked for.
        new LocalSavedRequestTask().execute(activity.getApplicationContext());

        if (DataValidator.isUserCurrentlyLocked(activity)) {
            return;
        }
        memberInvitationTask = new MemberInvitationTask(activity, new PeltezoServiceImpl(activity));
        memberInvitationTask.execute();
    }

    /**
     * Cancels a pending invitation, so no dialog is shown on a paused activity, and drops the
     * activity.
     */
    public static void terminateSession() {
        if (memberInvitationTask != null) {
            memberInvitationTask.cancel(false);
            memberInvitationTask = null;
        }
        IRLSession.activity = null;
    }
}
