package de.peltezo.lib.views;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import de.peltezo.lib.model.SampleConfiguration;

/**
 * The invitation dialog as a fragment, for API 11 and up. Shows the view DialogBuilder.buildView
 * makes, wired to the given listener.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DialogFragment extends android.app.DialogFragment {

    private SampleConfiguration config;
    private View.OnClickListener listener;

    public static DialogFragment newInstance(SampleConfiguration config, View.OnClickListener listener) {
        DialogFragment fragment = new DialogFragment();
        fragment.config = config;
        fragment.listener = listener;
        // As with the plain dialog, only the three buttons close the invitation.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(DialogBuilder.buildView(config, getActivity(), listener));
        return dialog;
    }
}
