/*
 * Shows a dialog that charges a saved customer through the Stripe API from a typed amount, a
 * description, a currency and an optional preauthorization tick. onCreateDialog builds the view,
 * and the show listener then takes over the save button, so a failed validation leaves the dialog
 * open. save checks the input and picks the active account; for Stripe accounts,
 * createStripeTransaction builds the charge parameters and hands them to a task. The task's
 * outcome steps a ViewFlipper from the form to a progress page and on to a success page, or back
 * to the form. The customer id comes from the fragment arguments, and the success page's close
 * button reports RESULT_OK to the target fragment, so the caller must set both.
 */
package co.obvolio.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import co.obvolio.Constants;
import co.obvolio.R;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.TransactionEventUtils;

import com.joanzapata.iconify.widget.IconTextView;
import com.stripe.android.util.TextUtils;
import com.stripe.model.Charge;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NewTransactionCustomerDialogFragment extends DialogFragment
{
    private static String                   TAG = "NewTransactionCustomerDialogFragment";
    /**
     * Parallel arrays loaded from resources: the spinner shows mCurrencyList, and the same index
     * into mCurrencyCodeList gives the code sent with the charge.
     */
    private String[]                        mCurrencyCodeList;
    private String[]                        mCurrencyList;
    /**
     * Snapshot of the form taken by validate and again by createStripeTransaction; mAmount holds
     * the formatted text, e.g. "1,234.56", not minor units.
     */
    private String                          mCustomerId;
    private String                          mAmount;
    private String                          mDescription;
    private String                          mCurrency;
    /**
     * Pages are stepped relative to the current one and never picked by index, so showProgress,
     * showTransactionForm and showSuccess depend on the layout's child order and on being called
     * in that sequence.
     */
    private ViewFlipper                     mViewPager;
    private EditText                        mInputDescription;
    private EditText                        mInputAmount;
    private Spinner                         mInputCurrency;
    /**
     * Assigned in onShow, so both buttons are null before the dialog is first shown, and the
     * page-switching methods must not run earlier.
     */
    private Button                          mPositiveButton;
    private Button                          mCancelButton;
    private CheckBox                        mPreauth;
    private ApplicationAccount              mAccount;
    private AlertDialog                     mAlertDialog;
    /**
     * Percentage of the charge taken as the application fee: createStripeTransaction divides the
     * amount by 100 and multiplies it by this.
     */
    private final String		            FEE 				= "1.0";
    private TextView                        creatingChargeText;
    private TextView                        createdChargeText;
    private IconTextView                    preauthQuestion;
    /**
     * Captured in onCreateDialog for the preauthorization help dialog and the advanced-features
     * check.
     */
    private Activity                        activity;

    public NewTransactionCustomerDialogFragment()
    {
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        // The custom title is inflated separately from the body; onStart later recolors the
        // platform title divider under it.
        View layout = ((LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_new_transaction_customer_title, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (getActivity());
        alertDialogBuilder.setCustomTitle(layout);
        alertDialogBuilder.setView (returnDialogView ( ));
        // Passing null here and attaching the real listener in onShow replaces AlertDialog's own
        // handler, which would otherwise dismiss the dialog after every click, including one that
        // fails validation.
        alertDialogBuilder.setPositiveButton (R.string.btn_save, null);
        alertDialogBuilder.setNegativeButton (R.string.btn_cancel, new DialogInterface.OnClickListener ( )
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                // Records the cancel and closes; no result is sent to the target fragment on this
                // path.
                AnalyticsUtils.trackEvent (getActivity( ).getApplication( ), getString(R.string.category_clicks),
                                           getString(R.string.action_click),
                                           getString(R.string.event_cancel_transaction));
                dialog.dismiss ( );
            }
        });
        mAlertDialog = alertDialogBuilder.create( );
        mAlertDialog.setOnShowListener (new DialogInterface.OnShowListener( )
        {
            @Override
            public void onShow (DialogInterface d)
            {
                // Dialog buttons exist only once the dialog is shown, which is why they are
                // fetched here and not in onCreateDialog.
                mPositiveButton = mAlertDialog.getButton (DialogInterface.BUTTON_POSITIVE);
                mCancelButton   = mAlertDialog.getButton (DialogInterface.BUTTON_NEGATIVE);

                mPositiveButton = mAlertDialog.getButton (DialogInterface.BUTTON_POSITIVE);
                mPositiveButton.setOnClickListener (new View.OnClickListener( )
                {
                    @Override
                    public void onClick (View view)
                    {
                        save ( );
                    }
                });

                // Runs on show, after returnDialogView has filled the spinner and the code list,
                // so the stored default currency can be selected.
                selectDefaultCurrency( );
            }
        });

        activity = getActivity( );

        return mAlertDialog;
    }

    @Override public void onStart ()
    {
        super.onStart( );

        Resources res = getResources();
        int brand = res.getColor (R.color.brand_lightblue);
        // Looks up the platform's title divider by resource name; if the current theme has no such
        // view, the lookup yields null and the recoloring is skipped.
        int titleDividerId = res.getIdentifier ("titleDivider", "id", "android");
        View titleDivider = getDialog( ).findViewById (titleDividerId);
        if (titleDivider != null)
        {
            titleDivider.setBackgroundColor (brand);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);
    }

    private void selectDefaultCurrency ()
    {
        // Falls back to "usd" when nothing is stored; the match against mCurrencyCodeList ignores
        // case, and when no code matches, the spinner keeps its current selection.
        SharedPreferences prefs             = getActivity( ).getApplicationContext( ).getSharedPreferences ("Control_Preferences", Context.MODE_PRIVATE);
        String            defaultCurrency   = prefs.getString ("default_currency", "usd");
        int               i                 = 0;
        for (String currencyCode : mCurrencyCodeList)
        {
            if (currencyCode.equalsIgnoreCase (defaultCurrency))
            {
                mInputCurrency.setSelection (i);
                break;
            }
            i++;
        }
    }

    private void showProgress ()
    {
        // Moves from the form to the next page and locks both buttons and back-press cancel, so a
        // running request can't be interrupted or sent again.
        mViewPager.showNext         ( );
        mPositiveButton.setEnabled  (false);
        mCancelButton.setEnabled    (false);
        mAlertDialog.setCancelable  (false);
    }

    private void showTransactionForm ()
    {
        // Steps back one page and unlocks the dialog, undoing showProgress after a failed request.
        mViewPager.showPrevious     ( );
        mPositiveButton.setEnabled  (true);
        mCancelButton.setEnabled    (true);
        mAlertDialog.setCancelable  (true);
    }

    private void showSuccess ()
    {
        AppLog.d (TAG, "showSuccess", "transaction done");
        // Advances one more page from progress; the save button is hidden and cancel is turned
        // into a close button.
        mViewPager.showNext         ( );
        mPositiveButton.setEnabled  (false);
        mPositiveButton.setVisibility (View.GONE);

        mCancelButton.setEnabled    (true);
        mCancelButton.setText       (R.string.btn_close);
        mCancelButton.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // Reports success to the target fragment, with the activity's own intent as data;
                // the target fragment must be set when the close button is pressed.
                NewTransactionCustomerDialogFragment.this.getTargetFragment( )
                        .onActivityResult (NewTransactionCustomerDialogFragment.this.getTargetRequestCode( ),
                                           Activity.RESULT_OK,
                                           NewTransactionCustomerDialogFragment.this.getActivity( ).getIntent( ));
                AppLog.d (TAG, "showSuccess", "CLOSE");
                NewTransactionCustomerDialogFragment.this.dismiss( );
            }
        });

        // Stays non-cancelable, so the only way out is the close button, which is the path that
        // notifies the target fragment.
        mAlertDialog.setCancelable  (false);

        mAmount 				= mInputAmount.getText().toString();
        // Removing ".", "$" and "," turns the watcher's two-decimal text into minor units, e.g.
        // "1,234.56" becomes 123456; that value is what gets logged with the currency.
        int amount 	    		= Integer.parseInt (mAmount.replace (".", "").replace ("$", "").replace (",", ""));
        AnalyticsUtils.trackCurrencyEvent (getActivity( ).getApplication( ), getString(R.string.category_clicks),
                                           getString(R.string.action_click),
                                           getString(R.string.event_save_transaction), mCurrency, amount);
    }

    private View returnDialogView ()
    {
        // Inflates the body and binds the views the rest of the class uses; setupSpinners fills
        // the code list that validate and selectDefaultCurrency read later.
        View layout = ((LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_new_transaction_customer, null);
        mViewPager              = (ViewFlipper) layout.findViewById (R.id.pager);
        mInputDescription   	= (EditText) layout.findViewById (R.id.inputDescription);
        mInputAmount        	= (EditText) layout.findViewById (R.id.inputAmount);
        mInputCurrency      	= (Spinner) layout.findViewById (R.id.inputCurrency);
        mPreauth            	= (CheckBox) layout.findViewById (R.id.preauthCheckBox);
        creatingChargeText      = (TextView) layout.findViewById (R.id.creatingTransactionText);
        createdChargeText      = (TextView) layout.findViewById (R.id.createdChargeText);
        preauthQuestion       = (IconTextView) layout.findViewById (R.id.preauthQuestion);

        setupSpinners( );
        setupWatchers( );
        return layout;
    }

    private void setupWatchers ()
    {
        mInputAmount.addTextChangedListener (new TextWatcher( )
        {
            // Last text this watcher wrote, so the change caused by its own setText is recognised
            // and not reformatted.
            String current = "";

            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                if ( ! s.toString( ).equals (current))
                {
                    // Detached while setText runs, so that change doesn't re-enter this method; it
                    // is attached again below even when nothing was parsed.
                    mInputAmount.removeTextChangedListener (this);

                    // All digits count as cents: typing 1, 2, 3, 4 gives "1234", which is divided
                    // by 100 and shown as "12.34"; a further 5 makes "12.345", cleaned to "12345"
                    // and shown as "123.45".
                    String  cleanString = s.toString( ).replaceAll ("[$,.]", "");
                    if (cleanString.length( ) > 0)
                    {
                        double      parsed          = Double.parseDouble (cleanString);
                        // US symbols fix the grouping sign as "," and the decimal sign as ".",
                        // whatever the device locale, and the later replace calls strip exactly
                        // those.
                        NumberFormat formatter      = new DecimalFormat("#,##0.00", new DecimalFormatSymbols (Locale.US));
                        String      formated        = formatter.format (parsed / 100);

                        AppLog.d (TAG, "onTextChanged", "formated: " + formated);

                        current = formated;
                        mInputAmount.setText (formated);
                        // Keeps the cursor at the end, so new digits keep shifting in from the
                        // right.
                        mInputAmount.setSelection (formated.length( ));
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

        // Shows a one-button explanation of preauthorization; it can't be cancelled, so the ok
        // button is the only way out.
        preauthQuestion.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new AlertDialog.Builder(activity)
                        .setTitle(getResources().getString(R.string.dialog_preauthorizing))
                        .setMessage(getResources().getString(R.string.dialog_preauthorizing_message))
                        .setCancelable(false)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing required here
                    }
                }).create().show();
            }
        });
    }

    private void setupSpinners ()
    {
        // Both arrays must share length and order, since validate indexes the code list with the
        // spinner position taken from the name list.
        mCurrencyCodeList        = getActivity( ).getResources().getStringArray (R.array.list_currency_codes);
        mCurrencyList            = getActivity( ).getResources().getStringArray (R.array.list_currency_names);

        ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity( ), android.R.layout.simple_list_item_1, mCurrencyList);
        adp.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        mInputCurrency.setAdapter (adp);
    }

    /**
     * Nothing else happens when validation fails, when no account is active, or when the account's
     * service matches neither type; the dialog stays on the form in those cases.
     */
    private void save ()
    {
        if (validate( ))
        {
            new AccountsService();
            mAccount = AccountsService.getActiveAccount( );

            if (mAccount != null)
            {
                if (mAccount.getService( ).equals (ServiceType.STRIPE.name( )))
                {
                    // With Constants.DEV set, the isChargeAccount check in verifyStripeAccount is
                    // skipped.
                    if (Constants.DEV)
                        createStripeTransaction();
                    else
                        verifyStripeAccount();
                }
                else if (mAccount.getService( ).equals (ServiceType.CONEKTA.name( )))
                {
                    createConektaTransaction( );
                }
            }
        }
    }

    /**
     * Reads the customer id from the "customerId" argument and copies the form into the fields;
     * only a blank amount fails, and then a toast shows and focus moves to the amount field.
     */
    private boolean validate ()
    {
        boolean  valid  = false;
        mCustomerId = getArguments().getString("customerId");
        mAmount         = mInputAmount.getText( ).toString( );
        mDescription    = mInputDescription.getText( ).toString( );
        mCurrency       = mCurrencyCodeList[mInputCurrency.getSelectedItemPosition( )];

        AppLog.d (TAG, "validate", "amount: " + mAmount);
        AppLog.d (TAG, "validate", "description: " + mDescription);
        AppLog.d (TAG, "validate", "currency: " + mCurrency);

        if (TextUtils.isBlank (mAmount))
        {
            Toast.makeText (getActivity( ), "Amount is missing", Toast.LENGTH_SHORT).show( );
            mInputAmount.requestFocus( );
        }
        else
        {
            valid = true;
        }

        return valid;
    }

    private void verifyStripeAccount ()
    {
        AppLog.v (TAG, "verifyStripeAccount", "started");
        // An account that can't accept charges gets a toast, and the dialog stays on the form.
        if (mAccount.isChargeAccount( ))
        {
            createStripeTransaction( );
        }
        else
        {
            Toast.makeText (getActivity( ), "Your Stripe account is not activated. Please activate it in order to accept transactions", Toast.LENGTH_LONG).show( );
        }
    }

    private void createStripeTransaction ()
    {
        AppLog.v (TAG, "createStripeTransaction", "started");

        AppLog.d (TAG, "createStripeTransaction", "publishableKey: " + mAccount.getPublisableKey( ));

        // The labels are set before showProgress, so the progress page and the later success page
        // already show either the preauthorization wording or the regular wording.
        if (mPreauth.isChecked())
        {
            creatingChargeText.setText(getResources().getString(R.string.dialog_preauthorizing_creating));
            createdChargeText.setText(getResources().getString(R.string.dialog_preauthorizing_created));
        }
        else
        {
            creatingChargeText.setText(getResources().getString(R.string.dialog_transaction_creating));
            createdChargeText.setText(getResources().getString(R.string.dialog_transaction_created));
        }

        showProgress( );
        mAmount                 = mInputAmount.getText().toString();
        mDescription            = mInputDescription.getText().toString();
        mCurrency               = mCurrencyCodeList[mInputCurrency.getSelectedItemPosition()];

        // Same conversion to minor units as in showSuccess, e.g. "25.00" gives 2500.
        int amount 	    = Integer.parseInt (mAmount.replace (".", "").replace ("$", "").replace (",", ""));

        Map<String, Object> chargeParams = new HashMap<String, Object>();
        chargeParams.put ("amount", amount);
        chargeParams.put ("currency", mCurrency.toLowerCase());
        chargeParams.put("customer", mCustomerId);

        // The application fee is attached only when advanced features are off.
        if (!AccountUtils.advancedFeaturesEnabled (activity))
        {
            // The fee is FEE percent of the amount, rounded up to a whole minor unit: 1050 gives
            // 10.5 × 1.0 = 10.5, then 11 after the ceiling, and 1000 gives exactly 10. Dividing by
            // 100 always ends, so divide needs no scale here.
            BigDecimal  bdFee  	= new BigDecimal (amount);
            int       fee     	= bdFee.divide  (new BigDecimal ("100"))
                                         .multiply (new BigDecimal (FEE))
                                         .setScale  (0, BigDecimal.ROUND_CEILING)
                                         .intValue  ( );

            chargeParams.put ("application_fee", fee);
        }

        // Optional.
        if ((mDescription != null) && (mDescription.length() > 0))
        {
            chargeParams.put ("description", mDescription);
        }

        // A capture of "false" makes Stripe authorize the charge without capturing the funds,
        // which is the preauthorization the checkbox asks for.
        if(mPreauth.isChecked())
        {
            chargeParams.put("capture", "false");
        } else
        {
            chargeParams.put("capture", "true");
        }

        // The account's access token is the API key for this request; the task reports back
        // through onSuccess or onException.
        new NewStripeTransactionSafeAsync (chargeParams, mAccount.getAccessToken()).execute();
    }

    private void createConektaTransaction ()
    {
        AppLog.e(TAG, "createConektaTransaction", "started");
    }

    /**
     * Creates the charge and records it locally, reaching the outer fragment's views and mAccount
     * directly from its callbacks.
     */
    private class NewStripeTransactionSafeAsync extends SafeAsyncTask<Charge>
    {
        private Map<String, Object> params;
        private String              apiKey;

        public NewStripeTransactionSafeAsync (Map<String, Object> params, String apiKey)
        {
            this.params  = params;
            this.apiKey  = apiKey;
        }

        public Charge call () throws Exception
        {
            // The key is passed with the request instead of being set globally; fromCharge then
            // maps the charge into an event tagged with the account's id, name and service.
            Charge          charge  = Charge.create (params, apiKey);
            TransactionEvent te      = TransactionEventUtils.fromCharge (getActivity( ), mAccount.getId( ),
                                                                               mAccount.getName( ), mAccount.getService( ), charge);

            // An event that already has an id is left as is; only one without an id is saved here.
            if (te.getId() == null)
            {
                AppLog.d (TAG, "call", "Saving new charge: " + charge.getId( ));
                te.save( );
            }

            return charge;
        }

        @Override
        protected void onSuccess (Charge t) throws Exception
        {
            showSuccess();
        }

        @Override
        protected void onException (Exception e) throws RuntimeException
        {
            // Any failure, from the API call or from saving the event, shows its message and
            // returns to the form with the buttons re-enabled.
            Toast.makeText (getActivity( ), e.getMessage( ), Toast.LENGTH_SHORT).show( );
            showTransactionForm( );
        }
    }
}
