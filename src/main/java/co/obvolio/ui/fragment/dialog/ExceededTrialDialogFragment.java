/*
 * Shows a dialog holding the text from the "message" argument, with e-mail addresses linked and
 * given a click command that opens the Intercom message composer. A Close button dismisses the
 * fragment.
 */
package co.obvolio.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.ui.views.CustomURLSpan;

import io.intercom.android.sdk.Intercom;

public class ExceededTrialDialogFragment extends DialogFragment {
    TextView text;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Arguments must be set with a "message" entry; getArguments() returns null if none were
        // given, and this line would then throw.
        String message = getArguments().getString("message");
        Activity activity=getActivity();
        text = new TextView(activity);
        text.setText(message);
        text.setLinkTextColor(getResources().getColor(R.color.brand_lightblue));
        Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);
        CustomURLSpan.clickifyTextView(text, new CustomURLSpan.Command() {
            @Override
            public void execute() {
                Intercom.client().displayMessageComposer();
            }
        });
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        // setPadding takes raw pixels, so the spacing varies with screen density.
        text.setPadding(5, 10, 5, 5);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(text);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton("Close",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            // Dismissing the fragment, not just the dialog, also removes it from the fragment
            // manager.
            ExceededTrialDialogFragment.this.dismiss();
            }
        });

        return alertDialogBuilder.create();
    }
}
