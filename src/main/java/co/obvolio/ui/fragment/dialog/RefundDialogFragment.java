/*
 * Asks how much of a charge to refund, either the whole refundable sum or a typed partial amount,
 * and hands the choice to the target fragment in minor units. The amounts come from the argument
 * constructor and survive recreation through onSaveInstanceState, which onCreateDialog reads back.
 * A non-zero remaining amount replaces the total both in the label and in the limit check. The
 * radio group sets mIsTotal, and refund reads it to build an Intent with an "amount" extra, or
 * shows a toast and returns nothing when the partial input is missing or too large.
 */
package co.obvolio.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

public class RefundDialogFragment extends DialogFragment
{
    private RadioGroup  mRadioGroup;
    private EditText    mInputAmount;
    private RadioButton mRadioTotalRefund;
    /**
     * Starts as a total refund, which is what refund uses if the radio listener has never fired.
     */
    private boolean  mIsTotal = true;
    /**
     * Both amounts are in minor units; a mRemainingAmount of 0 makes every label and check fall
     * back to mTotalAmount.
     */
    private int      mTotalAmount;
    private int      mRemainingAmount;
    private String   mCurrencyCode;

    public RefundDialogFragment()
    {
    }

    /**
     * The framework recreates fragments through the no-argument constructor, so these values would
     * be lost on recreation unless onCreateDialog restored them from the saved state.
     */
    @SuppressLint("ValidFragment")
    public RefundDialogFragment (int totalAmount, int remainingAmount, String currencyCode)
    {
        mTotalAmount        = totalAmount;
        mRemainingAmount    = remainingAmount;
        mCurrencyCode       = currencyCode;

        AppLog.d ("RefundDialogFragment", "mTotalAmount", "" + mTotalAmount);
        AppLog.d ("RefundDialogFragment", "mRemainingAmount", "" + mRemainingAmount);
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);

        // These keys must match the reads in onCreateDialog.
        outState.putString ("mCurrencyCode", mCurrencyCode);
        outState.putInt    ("mRemainingAmount", mRemainingAmount);
        outState.putInt    ("mTotalAmount", mTotalAmount);
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        // Non-null only after recreation, when the constructor fields are still zero and null, so
        // the saved values replace them.
        if (savedInstanceState != null)
        {
            mCurrencyCode       = savedInstanceState.getString ("mCurrencyCode");
            mRemainingAmount    = savedInstanceState.getInt ("mRemainingAmount");
            mTotalAmount        = savedInstanceState.getInt ("mTotalAmount");
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (getActivity( ));
        alertDialogBuilder.setTitle ("Refund Transaction");
        alertDialogBuilder.setView (returnDialogView( ));
        // This builder listener dismisses the dialog once refund returns, so an error toast from
        // refund appears while the dialog closes.
        alertDialogBuilder.setPositiveButton ("Refund", new DialogInterface.OnClickListener( )
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                AnalyticsUtils.trackEvent (getActivity( ).getApplication( ), getString(R.string.category_clicks),
                                           getString(R.string.action_click),
                                           getString(R.string.event_refund_saved));
                refund ( );
            }
        });
        alertDialogBuilder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener( )
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                AnalyticsUtils.trackEvent (getActivity( ).getApplication( ), getString(R.string.category_clicks),
                                           getString(R.string.action_click),
                                           getString(R.string.event_refund_canceled));
                dialog.dismiss ( );
            }
        });

        return alertDialogBuilder.create( );
    }

    private View returnDialogView ()
    {
        View layout = ((LayoutInflater) getActivity( ).getSystemService (Context.LAYOUT_INFLATER_SERVICE)).inflate (R.layout.dialog_refund_transaction, null);

        mRadioGroup         = (RadioGroup) layout.findViewById (R.id.radioGroup);
        mInputAmount        = (EditText) layout.findViewById (R.id.inputAmount);
        mRadioTotalRefund   = (RadioButton) layout.findViewById (R.id.radioTotalRefund);

        setupUI( );

        return layout;
    }

    private void setupUI ()
    {
        // The label shows the remaining amount when it is non-zero and the total otherwise,
        // formatted with mCurrencyCode.
        if (mRemainingAmount != 0)
        {
            mRadioTotalRefund.setText (String.format (getResources ( ).getString (R.string.dialog_transaction_refund_remaining),
                                                      CurrencyService.formatValueWithCentsWithCurrency (mRemainingAmount, mCurrencyCode)));
        }
        else
        {
            mRadioTotalRefund.setText (String.format (getResources ( ).getString (R.string.dialog_transaction_refund_total),
                                                      CurrencyService.formatValueWithCentsWithCurrency (mTotalAmount, mCurrencyCode)));
        }

        mRadioGroup.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener( )
        {
            public void onCheckedChanged (RadioGroup group, int id)
            {
                // Only the total and partial ids are handled; any other id leaves mIsTotal
                // unchanged.
                switch (id)
                {
                    case R.id.radioTotalRefund:
                        total ( );
                        break;

                    case R.id.radioPartialRefund:
                        partial ( );
                        break;
                }
            }

        });

        mInputAmount.addTextChangedListener (new TextWatcher( )
        {
            String current = "";

            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                if ( ! s.toString( ).equals (current))
                {
                    // Removed so that the setText below doesn't re-enter this method; it is added
                    // back afterwards.
                    mInputAmount.removeTextChangedListener (this);

                    // Every non-digit is stripped, including the symbol left by an earlier format,
                    // so typing 5 after "$15.00" gives "15005", shown as 150.05.
                    String  cleanString = s.toString( ).replaceAll ("\\D+","");
                    if (cleanString.length( ) > 0)
                    {
                        double      parsed          = Double.parseDouble (cleanString);
                        // The symbol and separators come from the device's default locale, not
                        // from mCurrencyCode; refund strips them all, so only the digits count.
                        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance( );
                        currencyFormat.setMinimumFractionDigits (2);
                        currencyFormat.setMaximumFractionDigits (2);
                        String      formated        = currencyFormat.format (parsed / 100);

                        current = formated;
                        mInputAmount.setText (formated);
                        mInputAmount.setSelection (formated.length( ));

                        AppLog.d ("NewTransactionDialogFragment", "onTextChanged", "formated: " + formated);
                    }

                    mInputAmount.addTextChangedListener (this);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            public void afterTextChanged (Editable s)
            {
            }
        });
    }

    private void total ()
    {
        // The amount field is enabled only for partial refunds.
        mInputAmount.setEnabled (false);
        mIsTotal = true;
    }

    private void partial ()
    {
        mInputAmount.setEnabled (true);
        mIsTotal = false;
    }

    private void refund ()
    {
        AppLog.d ("RefundDialogFragment", "onClick", "refund click");
        AppLog.d ("RefundDialogFragment", "onClick", "mRemainingAmount: " + mRemainingAmount);
        AppLog.d ("RefundDialogFragment", "onClick", "mTotalAmount: " + mTotalAmount);
        AppLog.d ("RefundDialogFragment", "onClick", "mIsTotal: " + mIsTotal);

        Intent      i = new Intent( );
        // A total refund sends the remaining amount when it is non-zero, otherwise the total, and
        // never reads the text field.
        if (mIsTotal)
        {
            if (mRemainingAmount != 0)
            {
                i.putExtra ("amount", mRemainingAmount);
            }
            else
            {
                i.putExtra ("amount", mTotalAmount);
            }
        }
        else
        {
            // The limit for a partial refund uses the same fallback from the remaining amount to
            // the total.
            int      currentAmount;

            if (mRemainingAmount != 0)
            {
                currentAmount = mRemainingAmount;
            }
            else
            {
                currentAmount = mTotalAmount;
            }

            String  mAmount = mInputAmount.getText( ).toString( );

            if (mAmount.trim( ).length( ) > 0)
            {
                // Stripping non-digits turns the formatted text back into minor units, e.g. 15.00
                // becomes 1500.
                // No digits, or too many for an int, count as more than the refundable amount.
                int     amount;
                try
                {
                    amount = Integer.parseInt (mAmount.replaceAll ("\\D+",""));
                }
                catch (NumberFormatException e)
                {
                    amount = Integer.MAX_VALUE;
                }

                AppLog.i ("RefundDialogFragment", "onClick", "amount: " + amount);

                // An amount equal to the limit is accepted: with 2000 remaining, "$20.00" parses
                // to 2000 and passes, while "$20.01" gives 2001 and gets the error toast.
                if (amount <= currentAmount)
                {
                    i.putExtra ("amount", amount);
                }
                else
                {
                    if (mRemainingAmount != 0)
                    {
                        Toast.makeText (getActivity( ), String.format (getResources( ).getString (R.string.dialog_transaction_refund_partial_error),
                                                                       CurrencyService.formatValueWithCentsWithCurrency (mRemainingAmount, mCurrencyCode)), Toast.LENGTH_SHORT).show( );
                    }
                    else
                    {
                        Toast.makeText (getActivity( ), String.format (getResources( ).getString (R.string.dialog_transaction_refund_partial_error),
                                                                       CurrencyService.formatValueWithCentsWithCurrency (mTotalAmount, mCurrencyCode)), Toast.LENGTH_SHORT).show( );
                    }

                    // Leaves without notifying the target fragment.
                    return;
                }
            }
            else
            {
                Toast.makeText (getActivity( ), R.string.dialog_transaction_partial_missing, Toast.LENGTH_SHORT).show ( );
                return;
            }
        }

        // Result code 1 equals Activity.RESULT_FIRST_USER; the target fragment must be set, and
        // "amount" is an int extra in minor units.
        getTargetFragment( ).onActivityResult (getTargetRequestCode( ), 1, i);
    }
}
