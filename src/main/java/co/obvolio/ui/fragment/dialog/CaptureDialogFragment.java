/*
 * Offers the user a choice between capturing the full outstanding amount and typing a partial one,
 * then sends the chosen amount back to the target fragment. Amounts are ints in minor units, and a
 * non-zero remaining amount always takes precedence over the total. The constructor supplies the
 * amounts and currency code, and they are saved to and restored from the instance-state Bundle so
 * they survive recreation. onCreateDialog builds the view, where the radio group toggles mIsTotal
 * and the input's enabled state while a text watcher reformats typed digits as currency. The
 * positive button runs capture(), which validates the input and reports it with result code 2.
 */
package co.obvolio.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;

import java.text.NumberFormat;

public class CaptureDialogFragment extends DialogFragment {

    /**
     * Picks the branch in capture(); it starts true, so confirming without touching the radio
     * group sends the full outstanding amount.
     */
    private boolean mIsTotal = true;

    private RadioButton mRadioTotalCapture;
    private RadioGroup mRadioGroup;
    private EditText mInputAmount;

    /**
     * Both amounts are in minor units; a remaining amount of 0 means "use the total" everywhere it
     * is read.
     */
    private int mTotalAmount;
    private int mRemainingAmount;

    private String mCurrencyCode;

    /**
     * Used when the framework recreates the fragment; the fields are then filled from the saved
     * Bundle in onCreateDialog.
     */
    public CaptureDialogFragment() { }

    /**
     * Values set here live only in fields, so recreation relies on onSaveInstanceState writing
     * them out under the keys read back in onCreateDialog.
     */
    @SuppressLint("ValidFragment")
    public CaptureDialogFragment(int totalAmount, int remainingAmount, String currencyCode) {
        mTotalAmount = totalAmount;
        mRemainingAmount = remainingAmount;
        mCurrencyCode = currencyCode;

        AppLog.d("CaptureDialogFragment", "mTotalAmount", "" + mTotalAmount);
        AppLog.d("CaptureDialogFragment", "mRemainingAmount", "" + mRemainingAmount);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrencyCode", mCurrencyCode);
        outState.putInt("mRemainingAmount", mRemainingAmount);
        outState.putInt("mTotalAmount", mTotalAmount);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The Bundle is null on first creation, so the constructor's values stand; on recreation
        // the saved values replace the defaults left by the empty constructor.
        if (savedInstanceState != null) {
            mCurrencyCode = savedInstanceState.getString("mCurrencyCode");
            mRemainingAmount = savedInstanceState.getInt("mRemainingAmount");
            mTotalAmount = savedInstanceState.getInt("mTotalAmount");
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(getString(R.string.dialog_transaction_capture_title));
        // returnDialogView reads resources and the activity, so the fragment must already be
        // attached when the dialog is created.
        alertDialogBuilder.setView(returnDialogView());

        alertDialogBuilder.setPositiveButton(
                getString(R.string.dialog_transaction_capture_positive_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {

                        // The event is recorded before capture() validates anything, so it counts
                        // clicks even when the amount is rejected.
                        AnalyticsUtils.trackEvent(getActivity().getApplication(),
                                getString(R.string.category_clicks),
                                getString(R.string.action_click),
                                getString(R.string.event_capture_saved));

                        capture();
                    }
                });

        alertDialogBuilder.setNegativeButton(
                getString(R.string.dialog_transaction_capture_negative_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {

                        AnalyticsUtils.trackEvent(getActivity().getApplication(),
                                getString(R.string.category_clicks),
                                getString(R.string.action_click),
                                getString(R.string.event_capture_canceled));

                        dialog.dismiss();
                    }
                });

        return alertDialogBuilder.create();
    }

    private View returnDialogView() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because AlertDialog supplies its own container for the custom
        // view.
        View layout = inflater.inflate(R.layout.dialog_capture_transaction, null);
        mRadioGroup = (RadioGroup) layout.findViewById(R.id.radioGroup);
        mInputAmount = (EditText) layout.findViewById(R.id.inputAmount);
        mRadioTotalCapture = (RadioButton) layout.findViewById(R.id.radioTotalCapture);

        setupUI();

        return layout;
    }

    private void setupUI() {

        // The label uses the same remaining-before-total precedence as capture(), so the shown
        // figure matches what a total capture sends.
        if (mRemainingAmount != 0) {
            mRadioTotalCapture.setText(String.format(getResources().getString(R.string.dialog_transaction_capture_remaining),
                    CurrencyService.formatValueWithCentsWithCurrency(mRemainingAmount,mCurrencyCode)));
        } else {
            mRadioTotalCapture.setText(String.format(getResources().getString(R.string.dialog_transaction_capture_total),
                    CurrencyService.formatValueWithCentsWithCurrency(mTotalAmount,mCurrencyCode)));
        }

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the id of the newly checked button; ids other than the two radio buttons
                // are ignored.
                switch (i) {
                    case R.id.radioTotalCapture :
                        total();
                        break;

                    case R.id.radioPartialCapture :
                        partial();
                        break;

                    default :break;
                }
            }
        });

        mInputAmount.addTextChangedListener(new TextWatcher() {

            // Holds the last text this watcher wrote, so a change that only reproduces it is
            // skipped.
            String current = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(current)) {
                    // Removing the listener before setText keeps the nested change from
                    // re-entering this method; it is added back on every path below.
                    mInputAmount.removeTextChangedListener(this);

                    // Only digits are kept and read as cents, e.g. "$0.12" plus a typed "5" gives
                    // "0125" → 125 → 1.25 → "$1.25", with the symbol taken from the default
                    // locale. If no digits remain, the text is left unchanged.
                    String cleanString = s.toString().replaceAll("\\D+", "");

                    if (cleanString.length() > 0) {
                        double parsed = Double.parseDouble(cleanString);
                        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
                        currencyFormat.setMinimumFractionDigits(2);
                        currencyFormat.setMaximumFractionDigits(2);
                        String formated = currencyFormat.format((parsed / 100));

                        current = formated;
                        mInputAmount.setText(formated);
                        // Moves the cursor to the end so the next typed digit is appended after
                        // the cents.
                        mInputAmount.setSelection(formated.length());

                        AppLog.d("NewTransactionDialogFragment", "onTextChanged", "formated: " + formated);
                    }

                    mInputAmount.addTextChangedListener(this);
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable editable) {}
        });
    }

    private void total() {
        mInputAmount.setEnabled(false);
        mIsTotal = true;
    }

    private void partial() {
        mInputAmount.setEnabled(true);
        mIsTotal = false;
    }

    /**
     * Sends an Intent whose "amount" extra is in minor units; on invalid partial input it shows a
     * toast and returns without notifying the target.
     */
    private void capture() {
        AppLog.d("CaptureDialogFragment", "onClick", "refund click");
        AppLog.d("CaptureDialogFragment", "onClick", "mRemainingAmount: " + mRemainingAmount);
        AppLog.d("CaptureDialogFragment", "onClick", "mTotalAmount: " + mTotalAmount);
        AppLog.d("CaptureDialogFragment", "onClick", "mIsTotal: " + mIsTotal);

        Intent i = new Intent();

        if (mIsTotal) {
            if (mRemainingAmount != 0) {
                i.putExtra("amount", mRemainingAmount);
            } else {
                i.putExtra("amount", mTotalAmount);
            }
        } else {

            // The cap for a partial capture, chosen with the same remaining-before-total rule.
            int currentAmount = 0;

            if (mRemainingAmount != 0) {
                currentAmount = mRemainingAmount;
            } else {
                currentAmount = mTotalAmount;
            }

            // This is the watcher's formatted text, e.g. "$12.34", not a bare number.
            String mAmount = mInputAmount.getText().toString();

            if (mAmount.trim().length() > 0) {
                // Stripping non-digits from the formatted text turns "12.34" back into 1234 minor
                // units, the same scale as currentAmount. No digits, or too many for an int, count
                // as over the limit.
                int amount;
                try {
                    amount = Integer.parseInt(mAmount.replaceAll("\\D+", ""));
                } catch (NumberFormatException e) {
                    amount = Integer.MAX_VALUE;
                }

                AppLog.i("CaptureDialogFragment", "onClick", "amount: " + amount);

                // Only amounts above the cap are rejected: with a cap of 5000, "$50.00" → 5000
                // passes and "$50.01" → 5001 fails. Zero also passes.
                if(amount > currentAmount){
                    if (mRemainingAmount != 0) {

                        Toast.makeText(getActivity(), String.format(getResources().getString(R.string.dialog_transaction_capture_partial_error),
                                        CurrencyService.formatValueWithCentsWithCurrency(mRemainingAmount, mCurrencyCode))
                                , Toast.LENGTH_SHORT).show();

                        return;
                    } else {

                        Toast.makeText(getActivity(), String.format(getResources().getString(R.string.dialog_transaction_capture_partial_error),
                                        CurrencyService.formatValueWithCentsWithCurrency(mTotalAmount, mCurrencyCode))
                                , Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    i.putExtra("amount", amount);
                }
            } else {
                // Reached when the partial field is empty or only whitespace.
                Toast.makeText(getActivity(), R.string.dialog_transaction_capture_partial_missing, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Calls the target's onActivityResult directly, so setTargetFragment must have been called
        // before the dialog was shown; the request code is the one given there.
        getTargetFragment().onActivityResult(getTargetRequestCode(), 2, i);
    }
}
