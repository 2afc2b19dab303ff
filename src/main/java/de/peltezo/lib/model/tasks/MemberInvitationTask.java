/*
 * Asks the server whether the current user is invited to a survey and, if so, shows the invitation
 * dialog. doInBackground calls the service, parses the reply into a participant, and turns a parse
 * failure or a stored blocked flag into a null result. onPostExecute then sends a SHOW measure
 * point and shows the dialog on the UI thread. A static flag shared by all instances makes a task
 * that finds it set return null without asking the server.
 */
package de.peltezo.lib.model.tasks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.WindowManager;

import de.peltezo.lib.MeasurePointType;
import de.peltezo.lib.model.MeasurePoint;
import de.peltezo.lib.model.Participant;
import de.peltezo.lib.services.PeltezoService;
import de.peltezo.lib.utils.DataStorage;
import de.peltezo.lib.utils.IRLogger;
import de.peltezo.lib.utils.JSONParser;
import de.peltezo.lib.views.DialogBuilder;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;

/**
 * Peltezo Survey Library
 *
 * Requests the server for a member invitation.
 */
public class MemberInvitationTask extends AsyncTask<Void, Void, Participant> {

    private static final String TAG = MemberInvitationTask.class.getCanonicalName();

    /** Indicate, whether a task is running */
    private static boolean RUNNING_TASK = false;

    /**
     * Held weakly so a finished screen is not kept alive by a pending check; if it is gone,
     * nothing is asked or shown.
     */
    private WeakReference<Context> context;
    private PeltezoService peltezoService;

    public MemberInvitationTask(Context context, PeltezoService peltezoService) {
        this.context = new WeakReference<>(context);
        this.peltezoService = peltezoService;
    }

    @Override
    protected Participant doInBackground(Void... params) {

        Participant participant = null;

        try {
            Context context = this.context.get();

            // Only allow running the task, when no other task is running
            if (context != null && !RUNNING_TASK) {
                RUNNING_TASK = true;

                // Any exception from the service, including a failed host lookup, skips to the
                // outer catches and yields null.
                String response = this.peltezoService.checkMemberInvitation();

                IRLogger.logDebugMessage(TAG, "Response: " + response);

                try {
                    participant = JSONParser.memberInvitationParser(context, response);
                } catch (Exception e) {
                    IRLogger.logErrorMessage(TAG, e.getMessage());
                    // A reply that cannot be parsed is treated as a blocked user.
                    DataStorage.setValue(context, "is_blocked", true);
                }
                RUNNING_TASK = false;

                // Check if the user is "blocked"
                if (DataStorage.getBooleanValue(context, "is_blocked")) {
                    IRLogger.logDebugMessage(TAG, "User is locked or not in the sample.");
                    DataStorage.setValue(context, "is_blocked", false);
                    participant = null;
                }
            }
        } catch (UnknownHostException e) {
            IRLogger.logDebugMessage(TAG, "Resolving host failed. You don't seem to be online.");
            participant = null;
        } catch (Exception e) {
            IRLogger.logErrorMessage(TAG, e.getMessage());
            participant = null;
        } finally {
            // Clears the flag on every exit path, including exceptions, so a failed check does not
            // block later tasks.
            RUNNING_TASK = false;
        }

        return participant;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Participant participant) {
        super.onPostExecute(participant);

        Context context = this.context.get();
        MeasurePoint measurePoint;

        if (context == null) {
            IRLogger.logErrorMessage(TAG, "No (valid) context provided.");
            return;
        }
        // A null participant, whether not invited, blocked or failed, shows nothing and sends no
        // measure point.
        if (participant != null) {
            DialogBuilder dialogBuilder = DialogBuilder.create(context, this.peltezoService);

            try {
                // The SHOW point is sent before the dialog is built, so it goes out even if
                // showing the dialog then fails.
                measurePoint = MeasurePoint.createByType(MeasurePointType.SHOW, context);
                this.peltezoService.sendMeasurePoint(measurePoint);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    DialogFragment alertDialog = dialogBuilder.createAlertDialogFragment(participant.getSample().getSampleConfiguration());
                    // The context is cast to Activity; a context that is not an activity throws
                    // ClassCastException, which the generic catch only logs.
                    showDialogFragment(alertDialog, (Activity) context);
                } else {
                    dialogBuilder.createAlertDialog(participant.getSample().getSampleConfiguration()).show();
                }
            } catch (WindowManager.BadTokenException e) {
                IRLogger.logErrorMessage(TAG, e.getMessage());
                IRLogger.logInfoMessage(TAG, "You have to close the Session, before you start a new one");
            } catch (Exception e) {
                IRLogger.logDebugMessage(TAG, e.getMessage());
            } finally {
                RUNNING_TASK = false;
            }
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showDialogFragment(DialogFragment dialogFragment, Activity activity) {

        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // A dialog already shown under the same tag is dismissed first, so a second invitation
            // does not stack on top of it.
            Fragment prev = fragmentManager.findFragmentByTag("_ir_dialog_");
            if (prev != null && prev instanceof DialogFragment) {
                ((DialogFragment) prev).dismiss();
            }

            transaction.addToBackStack(null);

            // show adds the fragment under the tag and commits the transaction, which is on the
            // back stack so the back button removes the dialog.
            dialogFragment.show(transaction, "_ir_dialog_");
        }
    }
}
