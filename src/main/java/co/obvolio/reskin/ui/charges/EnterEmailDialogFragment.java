/*
 * Shows a small form that takes a customer email and asks for a receipt for one transaction.
 * onCreateDialog reads the transaction and account ids from the arguments, so the caller must set
 * "transactionId" and "accountId" before showing it. Tapping Update checks for an active account.
 * It then starts an UpdateTransactionAsync that sets "receipt_email" on the transaction, and
 * closes the dialog without waiting for the result. Cancel just closes the dialog.
 */
package co.obvolio.reskin.ui.charges;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import co.obvolio.R;
import co.obvolio.async.UpdateTransactionAsync;
import co.obvolio.model.stripe.ExpandedCharge;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

public class EnterEmailDialogFragment extends DialogFragment {

    private static String TAG = "EnterEmailDialogFragment";

    String mTransactionId;
    Long mAccountID;
    private Activity activity;
    private Observer observer;
    private EditText mInputEmail;
    private Button buttonCancel;
    private Button buttonUpdate;

    private AlertDialog mAlertDialog;
    ProgressDialog ringProgressDialog;

    /**
     * Used when the system re-creates the dialog; the ids then come from the arguments
     * "transactionId" and "accountId".
     */
    public EnterEmailDialogFragment() {
    }

    /**
     * Whatever is passed here is overwritten in onCreateDialog by the argument bundle. Arguments
     * are still required, since getArguments() is used without a null check.
     */
    public EnterEmailDialogFragment(String transactionID, Long accountID) {
        mTransactionId = transactionID;
        mAccountID = accountID;
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_email_receipt, null);

        activity = getActivity();
        mTransactionId = getArguments().getString("transactionId");
        // Bundle.getLong returns 0 when "accountId" is missing, so a missing id becomes account 0
        // rather than null.
        mAccountID = getArguments().getLong("accountId");

        mInputEmail = (EditText) layout.findViewById(R.id.inputEmail);

        // Wire up views + events
        buttonCancel = (Button) layout.findViewById(R.id.buttonCancel);
        buttonUpdate = (Button) layout.findViewById(R.id.buttonUpdate);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAlertDialog is assigned further down, but before the dialog is shown, so it is
                // set before any click can arrive.
                mAlertDialog.dismiss();
            }
        });

        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Set up dialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setView(layout);
        mAlertDialog = alertDialogBuilder.create();

        // Return dialog
        return mAlertDialog;
    }

    private void save() {
        // With no active account, nothing happens and the dialog stays open.
        ApplicationAccount mAccount = AccountsService.getActiveAccount();

        if(mAccount != null) {
            sendReceipt();
        }
    }

    public void sendReceipt() {

        AnalyticsUtils.trackEvent("Tapped", "Send Receipt");

        // Get customer email
        String customerEmail = mInputEmail.getText().toString();
        if(customerEmail != null) {
            AppLog.d(TAG, "sendReceipt", customerEmail);

            final UpdateTransactionAsync<ExpandedCharge> updateStripeAsync= new UpdateTransactionAsync<>(getActivity());

            final Map<String, Object> params = new HashMap<>();
            params.put("receipt_email", customerEmail);

            // Passing no listener means no success or failure callback reaches this fragment, so
            // the dialog is dismissed straight after execute.
            updateStripeAsync.setUpdateListener(null);

            updateStripeAsync.setAccountId(mAccountID);
            updateStripeAsync.setTitle(getActivity().getResources().getString(R.string.txt_sending_receipt));
            updateStripeAsync.setTransactionId(mTransactionId);
            updateStripeAsync.setParams(params);
            updateStripeAsync.execute();

            mAlertDialog.dismiss();
        }
    }

    /**
     * Creates one non-cancelable ProgressDialog on first call and reuses it afterwards.
     * dismissProgress tolerates the case where it was never created.
     */
    private void showProgress() {

        if(ringProgressDialog == null) {
            ringProgressDialog = new ProgressDialog(activity);
            ringProgressDialog.setMessage("Please wait...");
            ringProgressDialog.setCancelable(false);
        }

        ringProgressDialog.show();
    }

    private void dismissProgress() {
        if(ringProgressDialog != null) {
            ringProgressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
