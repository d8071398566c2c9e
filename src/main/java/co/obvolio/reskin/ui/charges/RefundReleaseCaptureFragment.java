/*
 * Refunds or captures a payment charge for the amount still left on it, or for a smaller partial
 * amount the user types in. The caller builds it with the amounts, currency, account, transaction
 * id, service name and action, and may also hand over the transaction object. onCreateView labels
 * the button and title for the action, and presentView wires the checkbox, the amount field and
 * the button. A click picks the amount, checks it against the cap and hands it to a background
 * task for the matching service. That task's listener shows and hides the activity's progress
 * indicator, reports the outcome, tells the host activity the action finished and pops the back
 * stack.
 */
package co.obvolio.reskin.ui.charges;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.async.CaptureTransactionStripeAsync;
import co.obvolio.async.RefundTransactionAsync;
import co.obvolio.model.ServiceType;
import co.obvolio.paypalapi.model.classic.merchant.PaypalTransactionDetails;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.UIUtils;

import com.stripe.model.Charge;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;

public class RefundReleaseCaptureFragment extends Fragment {
    private static String TAG = "RefundReleaseCaptureFragment";
    public enum Action {
        REFUND, RELEASE, CAPTURE
    }
    /**
     * Chooses the button text, the title and which operation a click runs. It is left null when
     * the fragment is built through the empty constructor; then both switches do nothing and the
     * title stays on refund.
     */
    Action action;

    private TransactionDetailsActivity mActivity;
    private View mRootView;
    private Button mButton;
    private EditText mInputAmount;
    private TextView mTotalView;
    private CheckBox checkPartial;
    private Object mTxn;
    private boolean mIsTotal = true;
    private int mTotalAmount;
    private int mRemainingAmount;
    private String mCurrencyCode;
    private String mTransactionId;
    private Long mAccountId;
    private String mService;

    /**
     * Android recreates fragments through this public no-argument constructor, which sets none of
     * the fields, so such an instance has a null action and zero amounts.
     */
    public RefundReleaseCaptureFragment(){}

    /**
     * The values are kept only in fields, not in the arguments Bundle. Amounts are integers on the
     * same scale as the digits typed into the amount field, which the text watcher shows divided
     * by 100, so 1234 appears as 12.34.
     */
    @SuppressLint("ValidFragment")
    public RefundReleaseCaptureFragment(int totalAmount, int remainingAmount, String currencyCode,
                                        Long accountID, String transactionID, String service, Action action){
        mTotalAmount = totalAmount;
        mRemainingAmount = remainingAmount;
        mCurrencyCode = currencyCode;
        mTransactionId = transactionID;
        mAccountId = accountID;
        mService = service;
        this.action = action;

        AppLog.d(TAG, "mTotalAmount", "" + mTotalAmount);
        AppLog.d(TAG, "mRemainingAmount", "" + mRemainingAmount);
    }

    /**
     * Callback shape for being told that an action finished; the success listeners below call the
     * method of this name on the host activity directly.
     */
    public interface RefundReleaseCaptureFragmentListener{
        void onActionCompleted(Action action);
    }

    /**
     * Only the PayPal refund uses this object, casting it to PaypalTransactionDetails, so it must
     * be set with that type before such a refund. The Stripe paths ignore it.
     */
    public void setTxn(Object txn){
        mTxn = txn;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_refund_release_capture, container, false);
        // The host must be a TransactionDetailsActivity, or this cast throws. The same instance is
        // kept for the progress, completion and back stack calls that the listeners make later.
        mActivity = (TransactionDetailsActivity) getActivity();
        mActivity.setRefund(true);

        mButton = (Button) mRootView.findViewById(R.id.buttonAction);
        checkPartial = (CheckBox) mRootView.findViewById(R.id.checkPartial);
        mInputAmount = (EditText) mRootView.findViewById(R.id.editAmount);
        mTotalView = (TextView) mRootView.findViewById(R.id.txtMaxAmount);
        TextView titlePartial = (TextView) mRootView.findViewById(R.id.titlePartial);

        // Refund is the default, so a null action still gets a title for analytics and the action
        // bar, while the button keeps its text from the layout.
        int titleResourceID = R.string.title_charge_refund;
        if(action!=null)
        switch (action){
            case REFUND:
                mButton.setText(getResources().getString(R.string.btn_refund));
                titleResourceID = R.string.title_charge_refund;
                break;
            case RELEASE:
                mButton.setText(getResources().getString(R.string.btn_release));
                titleResourceID = R.string.title_charge_release;
                break;
            case CAPTURE:
                mButton.setText(getResources().getString(R.string.btn_capture));
                titleResourceID = R.string.title_charge_capture;
                titlePartial.setText("Partial Capture?");
                break;
        }

        AnalyticsUtils.trackView(getString(titleResourceID));

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        UIUtils.setActionBarTitleCentered(
                mActivity,
                activity.getSupportActionBar(),
                getResources().getString(titleResourceID),
                false,
                false
        );

        // presentView needs the views found above, so it runs after they are looked up.
        presentView();
        return mRootView;
    }

    private void presentView() {
        // Shows the full total as the cap label, even when the click checks against a smaller
        // remaining amount.
        mTotalView.setText(CurrencyService.formatValueWithCents(mTotalAmount));

        // The box is unchecked before the listener is attached, so this reset does not fire it.
        // Checking the box enables and focuses the amount field; unchecking disables it.
        checkPartial.setChecked(false);
        checkPartial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    mInputAmount.setEnabled(true);
                    mInputAmount.requestFocus();
                    mIsTotal = false;
                }else{
                    mInputAmount.setEnabled(false);
                    mIsTotal = true;
                }
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cap is the remaining amount unless that is zero, in which case it is the
                // total. For example, total 10000 with remaining 4000 gives 4000, and remaining 0
                // gives 10000. Without the partial box this cap is the amount sent.
                int amountToUse;

                if(mRemainingAmount != 0){
                    amountToUse = mRemainingAmount;
                }else{
                    amountToUse = mTotalAmount;
                }

                if(checkPartial.isChecked()){
                    String enteredAmount = mInputAmount.getText().toString();

                    if(enteredAmount.trim().length() > 0){
                        // Strips the separators the text watcher added, so "40.00" becomes "4000",
                        // the same scale as the cap. With a cap of 4000, "40.00" passes, while
                        // "40.01" (4001) shows the error toast and stops.
                        enteredAmount = enteredAmount.replaceAll("\\D+", "");
                        int amount;
                        try {
                            amount = Integer.parseInt(enteredAmount);
                        } catch (NumberFormatException e) {
                            // No digits or too many to hold: treated as over the cap.
                            amount = Integer.MAX_VALUE;
                        }
                        // An amount equal to the cap is accepted; only a larger one is refused.
                        if(amount > amountToUse){
                            Toast.makeText(getActivity(),
                                    String.format(getResources().getString(R.string.dialog_transaction_refund_partial_error),
                                            CurrencyService.formatValueWithCentsWithCurrency(amountToUse, mCurrencyCode)),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        amountToUse = amount;
                    }else{
                        // When the partial box is checked but the field is blank, a toast is shown
                        // and no request is made.
                        Toast.makeText(getActivity(),
                                R.string.dialog_transaction_partial_missing,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // As in onCreateView, nothing is done when no action is set.
                if(action!=null)
                switch (action){
                    case REFUND:
                        doRefund(amountToUse);
                        break;
                    case RELEASE:
                        doRelease(amountToUse);
                        break;
                    case CAPTURE:
                        doCapture(amountToUse);
                        break;
                }
            }
        });

        mInputAmount.addTextChangedListener(new TextWatcher() {
            // Holds the last text this watcher wrote, so a callback for that same text is skipped.
            String current = "";

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(current)) {
                    // Removed before setText so the change made here does not call back into this
                    // method, then added again at the end.
                    mInputAmount.removeTextChangedListener(this);

                    // Each edit reformats all the digits as hundredths. Typing 1, 2, 3, 4 shows
                    // 0.01, 0.12, 1.23, 12.34, and a further 5 turns "12.345" into 123.45.
                    String cleanString = s.toString().replaceAll("\\D+", "");
                    // When an edit removes every digit, the text is left as it is and current
                    // keeps its old value.
                    if(cleanString.length() > 0){
                        double parsed = 0;
                        try {
                            // Only digits are left, so the parse does not fail here.
                            parsed = Double.parseDouble(cleanString);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // A DecimalFormat built from a pattern uses the default locale's
                        // separators. The click handler strips every non-digit, so the value it
                        // reads back does not depend on those separators.
                        NumberFormat formatter =
                                new DecimalFormat("#,##0.00");

                        String formated = formatter.format(parsed/100);

                        AppLog.d(TAG, "onTextChanged", "formated: " + formated);

                        current = formated;
                        mInputAmount.setText(formated);
                        // Moves the cursor to the end so the next typed digit is appended.
                        mInputAmount.setSelection(formated.length());
                    }

                    mInputAmount.addTextChangedListener(this);
                }
            }
        });
    }

    /**
     * mService is compared with enum constant names. The names differ, so at most one branch runs,
     * and any other service sends nothing.
     */
    private void doRefund(int amount) {
        AppLog.d(TAG, "Refund", "amount: " + amount);

        if (ServiceType.STRIPE.name().equals(mService)) {
            refundStripe(amount);
        }

        if (ServiceType.PAYPAL_CLASSIC.name().equals(mService)) {
            refundPaypalClassic(amount);
        }

        if (ServiceType.CONEKTA.name().equals(mService)) {
            // Conekta refunds are not supported
        }
    }

    /**
     * No transaction object is passed here; the task gets the account and transaction id instead.
     */
    private void refundStripe(int amount) {
        RefundTransactionAsync<Charge> refundStripeAsync = new RefundTransactionAsync<Charge>(mActivity, null);
        refundStripeAsync.setRefundListener(refundStripeListener);
        refundStripeAsync.setAccountId(mAccountId);
        refundStripeAsync.setTransactionId(mTransactionId);

        // The amount is set only when it differs from the total. A full refund (total 10000,
        // remaining 0, box unchecked) leaves the task's own amount unset, while a remaining amount
        // of 4000 is passed.
        if(amount != mTotalAmount){
            refundStripeAsync.setAmount(amount);
        }

        refundStripeAsync.execute();
    }

    private void refundPaypalClassic(int amount) {
        RefundTransactionAsync<PaypalTransactionDetails> refundPaypalAsync =
                new RefundTransactionAsync<PaypalTransactionDetails>(
                        mActivity,
                        (PaypalTransactionDetails) mTxn);

        // PayPal always receives the amount, plus a separate partial flag that is true whenever
        // the amount is not the total. With a total of 10000, a remaining 4000 is marked partial.
        refundPaypalAsync.setAmount(amount);
        refundPaypalAsync.setRefundListener(refundPaypalListener);
        refundPaypalAsync.setAccountId(mAccountId);

        if(amount != mTotalAmount){
            refundPaypalAsync.setPartial(true);
        }else{
            refundPaypalAsync.setPartial(false);
        }

        refundPaypalAsync.execute();
    }

    /**
     * Both calls go through the host activity kept in onCreateView, so these helpers still work
     * when an async callback runs after the fragment is detached.
     */
    private void showProgressBar(){
        mActivity.setProgressBarIndeterminate(true);
        mActivity.setProgressBarIndeterminateVisibility(true);
    }

    private void hideProgressBar(){
        mActivity.setProgressBarIndeterminate(false);
        mActivity.setProgressBarIndeterminateVisibility(false);

    }

    /**
     * Created along with the fragment, so the captured fields are read when the callback runs, not
     * when the request started.
     */
    private RefundTransactionAsync.RefundListener<Charge> refundStripeListener =
            new RefundTransactionAsync.RefundListener<Charge>() {
                @Override
                public void onPreExecute() {
                    showProgressBar();
                }

                @Override
                public void onException(Exception e)
                        throws RuntimeException {
                    hideProgressBar();

                    Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(Charge charge) throws Exception {
                    HashMap<String, Object> params = new HashMap<>();
                    // Records whether the box was checked and the total, not the amount actually
                    // sent.
                    params.put("Partial refund", checkPartial.isChecked());
                    params.put("Max value", mTotalAmount);

                    AnalyticsUtils.trackEvent("Refunded Charge", params);

                    hideProgressBar();
                    // The activity is told of the completed action before this fragment is popped.
                    mActivity.onActionCompleted(action);
                    returnToParent();
                }
            };

    private RefundTransactionAsync.RefundListener<String> refundPaypalListener =
            new RefundTransactionAsync.RefundListener<String>() {
                @Override
                public void onPreExecute() {
                    showProgressBar();
                }

                @Override
                public void onException(Exception e)
                        throws RuntimeException {
                    hideProgressBar();

                    Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String txnID) throws Exception {
                    hideProgressBar();
                    mActivity.onActionCompleted(action);
                    returnToParent();
                }
            };

    // Releasing is not implemented
    private void doRelease(int amount) {
    }


    /**
     * Only Stripe charges are captured; other services send nothing.
     */
    private void doCapture(int amount) {
        AppLog.d(TAG, "Capture", "amount: " + amount);
        if (ServiceType.STRIPE.name().equals(mService)) {
            captureStripe(amount);
        }
    }


    private void captureStripe(int amount) {
        AppLog.d(TAG, "capture", "STRIPE");
        CaptureTransactionStripeAsync captureStripeAsync = new CaptureTransactionStripeAsync(mActivity);
        captureStripeAsync.setCaptureStripeListener(captureStripeListener);
        captureStripeAsync.setAccountId(mAccountId);
        captureStripeAsync.setTransactionId(mTransactionId);
        // Unlike the Stripe refund, capture always passes the amount, even when it equals the
        // total.
        captureStripeAsync.setAmount(amount);
        captureStripeAsync.execute();
    }

    private CaptureTransactionStripeAsync.CaptureStripeListener captureStripeListener =
            new CaptureTransactionStripeAsync.CaptureStripeListener() {
                @Override
                public void onPreExecute() {
                    showProgressBar();
                }

                @Override
                public void onException(Exception e)
                        throws RuntimeException {
                    hideProgressBar();

                    Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(Charge charge) throws Exception {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("Partial capture", checkPartial.isChecked());
                    params.put("Max value", mTotalAmount);

                    AnalyticsUtils.trackEvent("Captured Charge", params);

                    hideProgressBar();
                    mActivity.onActionCompleted(action);
                    returnToParent();
                }
            };

    /**
     * Pops the most recent back stack entry of the host activity's fragment manager.
     */
    private void returnToParent(){
        mActivity.getSupportFragmentManager().popBackStack();
    }
}
