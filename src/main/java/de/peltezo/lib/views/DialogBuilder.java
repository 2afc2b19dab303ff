/*
 * Inflates an invitation layout from a SampleConfiguration and shows it either as a plain Dialog
 * or through a DialogFragment, with this object as the click listener for all three buttons. A
 * click dismisses whichever of the two is showing, maps the button id to a MeasurePoint type, and
 * hands the point to the PeltezoService. For the participate button it also opens the configured
 * survey URL. A create… method must run before any click, because onClick reads the config it
 * stores.
 */
package de.peltezo.lib.views;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.peltezo.lib.MeasurePointType;
import de.peltezo.lib.R;
import de.peltezo.lib.model.MeasurePoint;
import de.peltezo.lib.model.SampleConfiguration;
import de.peltezo.lib.model.tasks.ImageDownloadTask;
import de.peltezo.lib.services.PeltezoService;
import de.peltezo.lib.utils.IRLogger;

public class DialogBuilder implements View.OnClickListener {
    private static final String TAG = DialogBuilder.class.getCanonicalName();

    /**
     * Set by createAlertDialog and cleared on the first click, so a later click does not dismiss
     * it again.
     */
    private Dialog dialog;
    private SampleConfiguration config;
    private Context context;
    private PeltezoService peltezoService;
    /**
     * Holds the fragment from createAlertDialogFragment until a click dismisses and clears it,
     * just as with dialog.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private android.app.DialogFragment fragment;

    public DialogBuilder() {
    }

    private DialogBuilder(Context context, PeltezoService peltezoService) {
        this.context = context;
        this.peltezoService = peltezoService;
    }

    /**
     * Supplies the context and service that the dialog, the inflated view and onClick all use.
     */
    public static DialogBuilder create(Context context, PeltezoService peltezoService) {
        return new DialogBuilder(context, peltezoService);
    }

    /**
     * Returns the dialog without showing it; the caller is expected to call show().
     */
    public Dialog createAlertDialog(SampleConfiguration config) {
        this.config = config;
        this.dialog = new Dialog(context);
        // Back presses and outside touches cannot close the dialog, so it only closes through the
        // three buttons, each of which reports a measure point.
        dialog.setCancelable(false);
        // Android requires window features to be requested before setContentView adds content, so
        // this call has to stay above that line.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(buildView(config, context, this));
        return dialog;
    }

    /**
     * The fragment receives this builder as its listener, so its clicks also run through onClick
     * and share the stored config.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public android.app.DialogFragment createAlertDialogFragment(SampleConfiguration config) {
        this.config = config;
        this.fragment = DialogFragment.newInstance(config, this);
        return fragment;
    }

    /**
     * Static so both the plain dialog and the fragment can build the same view; every button gets
     * the same listener, which tells them apart by view id.
     */
    public static View buildView(SampleConfiguration config, Context context, View.OnClickListener listener) {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.iamde_invitation_dialog, null);

        ((TextView)view.findViewById(R.id.invitationTitle)).setText(config.getInvitationTitle());
        ((TextView)view.findViewById(R.id.invitationText)).setText(config.getInvitationText());

        Button participateButton = view.findViewById(R.id.participateButton);
        participateButton.setText(config.getParticipateButtonText());
        participateButton.setOnClickListener(listener);

        Button doNotParticipateButton = view.findViewById(R.id.doNotParticipateButton);
        doNotParticipateButton.setText(config.getDoNotParticipateButtonText());
        doNotParticipateButton.setOnClickListener(listener);

        Button neverParticipateButton = view.findViewById(R.id.neverParticipateButton);
        // ORing in the underline flag keeps any paint flags the button already has.
        neverParticipateButton.setPaintFlags(neverParticipateButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        neverParticipateButton.setText(config.getOptOutButtonText());
        neverParticipateButton.setOnClickListener(listener);


        ImageView customLogo = view.findViewById(R.id.customLogo);
        String logoURL = config.getLogoURL();
        // The logo is fetched only for a non-empty URL and only when the layout has a customLogo
        // view; otherwise the layout's own image stays.
        if(logoURL != null && !logoURL.equals("") && customLogo != null)
        {
            // From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread-pool
            // executor keeps the logo download from waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ImageDownloadTask task = new ImageDownloadTask(customLogo,context);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logoURL);
            } else {
                ImageDownloadTask task = new ImageDownloadTask(customLogo,context);
                task.execute(logoURL);
            }
        }

        return view;
    }

    /**
     * Dismissal happens before the button is handled, so the dialog closes whichever button is
     * pressed.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onClick(View v) {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }

        if(fragment != null) {
            this.fragment.dismiss();
            this.fragment = null;
        }

        MeasurePoint point = null;
        int id = v.getId();
        // A view whose id matches none of the three buttons leaves point null, and nothing is
        // sent.
        if (id == R.id.neverParticipateButton) {
            point = MeasurePoint.createByType(MeasurePointType.OPT_OUT, context);
        } else if (id == R.id.doNotParticipateButton) {
            point = MeasurePoint.createByType(MeasurePointType.DOES_NOT_PARTICIPATE, context);
        } else if (id == R.id.participateButton) {
            point = MeasurePoint.createByType(MeasurePointType.PARTICIPATE, context);
            String surveyUrl = config.getSurveyUrl();
            IRLogger.logDebugMessage(TAG, "Opening url: " + surveyUrl);
            // ACTION_VIEW with the parsed survey URL lets the system choose the app that opens it,
            // usually a browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(surveyUrl));
            context.startActivity(intent);
        }
        if (point != null) {
            peltezoService.sendMeasurePoint(point);
        }
    }
}
