/*
 * Shows a dialog for changing a saved card's expiry date and default flag, seeded from the
 * fragment's arguments. onCreateDialog fills the views from those arguments, wires the click
 * listeners and keeps the built AlertDialog in mAlertDialog, which the cancel button and the
 * result callback later dismiss. The update button checks the typed month and year, shows a
 * blocking progress dialog and asks CustomerEventList to update the card, passing this fragment as
 * the Observer. update then receives the OperationResult, unregisters itself, and on success
 * reports RESULT_OK to the target fragment before closing.
 */
package co.obvolio.reskin.ui.customers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.model.OperationResult;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.PresentationService;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class EditCardDialogFragment extends DialogFragment implements Observer {
    private static String TAG = "EditCardDialogFragment";
    private Activity activity;
    /**
     * Set to this in onCreateDialog so the anonymous click listener can hand the fragment itself
     * to updateCard.
     */
    private Observer observer;
    private String cardId;
    private String customerId;
    // seed data
    private boolean defaultCard;
    // views
    private ImageView cardIcon;
    private TextView textLast4;
    private EditText mInputExpiryMonth;
    private EditText mInputExpiryYear;
    private CheckBox checkDefaultCard;
    private Button buttonCancel;
    private Button buttonUpdate;

    /**
     * Assigned only in onCreateDialog, so the cancel listener and update() both depend on that
     * method having run first.
     */
    private AlertDialog mAlertDialog;

    /**
     * Created lazily by showProgress and reused on later update attempts.
     */
    ProgressDialog ringProgressDialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_edit_card, null);

        activity = getActivity();
        observer = this;

        cardIcon = (ImageView) layout.findViewById(R.id.cardIcon);
        textLast4 = (TextView) layout.findViewById(R.id.last4);
        mInputExpiryMonth = (EditText) layout.findViewById(R.id.inputExpiryMonth);
        mInputExpiryYear = (EditText) layout.findViewById(R.id.inputExpiryYear);
        checkDefaultCard = (CheckBox) layout.findViewById(R.id.checkDefault);
        buttonCancel = (Button) layout.findViewById(R.id.buttonCancel);
        buttonUpdate = (Button) layout.findViewById(R.id.buttonUpdate);

        // getInt and getBoolean return 0 and false for missing keys, so an absent expiry shows as
        // month 00 and year 0.
        cardId = getArguments().getString("cardId");
        customerId = getArguments().getString("customerId");
        String cardType = getArguments().getString("cardType");
        String cardLast4 = getArguments().getString("cardLast4");
        int cardExpMonth = getArguments().getInt("cardExpMonth");
        int cardExpYear = getArguments().getInt("cardExpYear");
        defaultCard = getArguments().getBoolean("cardDefault");

        if (cardType == null) {
            // generic card icon when the card type is unknown
            IconDrawable iconDrawable = new IconDrawable(activity, FontAwesomeIcons.fa_credit_card)
                    .colorRes(R.color.control_grey)
                    .actionBarSize();
            cardIcon.setImageDrawable(iconDrawable);
        } else {
            cardIcon.setImageResource(PresentationService.creditCardResourceForCardName(cardType));
        }

        String sLast4 = getResources().getString(R.string.text_ends_in) + " " + cardLast4;
        textLast4.setText(sLast4);

        String sExpMonth = String.valueOf(cardExpMonth);
        // pad single-digit month with a leading zero ("1" to "01")
        if (sExpMonth.length() == 1) {
            sExpMonth = "0" + sExpMonth;
        }
        mInputExpiryMonth.setText(sExpMonth);
        mInputExpiryYear.setText(String.valueOf(cardExpYear));

        checkDefaultCard.setChecked(defaultCard);
        // An existing default card shows a checked box that cannot be changed; for any other card
        // the box decides makeDefault on update.
        checkDefaultCard.setEnabled(!defaultCard);

        setListeners();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // set layout
        alertDialogBuilder.setView(layout);
        // create alert dialog
        mAlertDialog = alertDialogBuilder.create();

        // Create the AlertDialog object and return it
        return mAlertDialog;
    }

    private void setListeners() {
        mInputExpiryMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // place cursor at end when clicked
                mInputExpiryMonth.setSelection(mInputExpiryMonth.getText().length());
            }
        });

        mInputExpiryYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // place cursor at end when clicked
                mInputExpiryYear.setSelection(mInputExpiryYear.getText().length());
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close dialog
                mAlertDialog.dismiss();
            }
        });

        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both stay 0 if parsing fails; a bad month then fails the 1 to 12 check, and a
                // bad year with a valid month fails the date check because 0 is below the current
                // year.
                int newMonth = 0;
                int newYear = 0;
                try {
                    newMonth = Integer.parseInt(mInputExpiryMonth.getText().toString());
                    newYear = Integer.parseInt(mInputExpiryYear.getText().toString());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                if (newMonth < 1 || newMonth > 12) {
                    Toast.makeText(activity, getResources().getString(R.string.message_invalid_expiry_month), Toast.LENGTH_LONG).show();
                    mInputExpiryMonth.requestFocus();
                } else {
                    // Calendar.MONTH counts from 0 while newMonth counts from 1, so in March
                    // (month 2) an input of 2 in the current year is rejected and 3 is accepted;
                    // any earlier year is rejected.
                    int year = Calendar.getInstance().get(Calendar.YEAR);
                    int month = Calendar.getInstance().get(Calendar.MONTH);
                    if (newYear < year || (newYear == year && newMonth <= month)) {
                        Toast.makeText(activity, getResources().getString(R.string.message_invalid_expiry_year), Toast.LENGTH_LONG).show();
                        mInputExpiryYear.requestFocus();
                    } else {
                        // True only when the card is not already default and the box is checked,
                        // so an existing default card never asks to become default again.
                        boolean makeDefault = false;
                        if (!defaultCard && checkDefaultCard.isChecked()) {
                            makeDefault = true;
                        }
                        // The progress dialog cannot be cancelled by the user, so it stays up
                        // until update() dismisses it.
                        showProgress();
                        // The result comes back later through update(), via the observer passed
                        // here.
                        CustomerEventList.getInstance().updateCard(customerId, cardId, newMonth, newYear, makeDefault, observer);
                    }
                }
            }
        });
    }

    private void showProgress() {
        if (ringProgressDialog == null) {
            ringProgressDialog = new ProgressDialog(activity);
            ringProgressDialog.setMessage("Please wait...");
            ringProgressDialog.setCancelable(false);
        }
        ringProgressDialog.show();
    }

    /**
     * Does nothing if showProgress never created the dialog.
     */
    private void dismissProgress() {
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void update(Observable observable, Object data) {
        dismissProgress();

        // Unregisters so that later notifications from the CustomerEventList instance no longer
        // reach this fragment.
        observable.deleteObserver(this);
        // Data of any other type is ignored, which leaves the edit dialog open with the progress
        // already dismissed.
        if (data instanceof OperationResult) {
            OperationResult operationResult = (OperationResult) data;
            if (CustomerEventList.RETURN_UPDATE_CARD_OK == operationResult.returnCode) {
                // Callback
                Fragment fragment = getTargetFragment();
                fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);

                // Close dialog
                mAlertDialog.dismiss();

                AnalyticsUtils.trackEvent("Edited Credit Card");
            } else if (operationResult.exception != null) {
                Toast.makeText(activity, operationResult.exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
            }
        }
    }
}
