/*
 * Shows a full-screen translucent dialog that lets the user block a charge as fraudulent. The
 * caller sets the account id, the transaction id and, optionally, a customer email before it is
 * shown. Block first refunds the charge. However the refund ends, it then sends an update setting
 * fraud_details.user_report to "fraudulent". When that update ends, the dialog closes. If the
 * refund succeeded, the target fragment also receives onActivityResult. Progress uses the host's
 * indeterminate progress bar, so the host must be an AppCompatActivity.
 */
package co.obvolio.reskin.ui.charges;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.obvolio.R;
import co.obvolio.async.RefundTransactionAsync;
import co.obvolio.async.UpdateTransactionAsync;
import co.obvolio.model.stripe.ExpandedCharge;
import co.obvolio.utils.AnalyticsUtils;

import com.stripe.model.Charge;

import java.util.HashMap;
import java.util.Map;

public class FraudBlockDialogFragment extends DialogFragment {

    private static String TAG = "FraudBlockDialogFragment";
    
    @BindView(R.id.contactLink) TextView contactLink;
    
    private Long accountID;
    private String transactionID;
    private Dialog mAlertDialog;
    /**
     * Set by the refund callbacks and read in finish to decide whether the target fragment is
     * notified.
     */
    private boolean refundFailed;
    /** Held for the task callbacks, which may run after a tap outside has detached the dialog. */
    private Activity activity;

    private String customerEmail;

    void setAccountID(Long accountID) {
        this.accountID = accountID;
    }

    void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }
    
    void setCustomerEmail(String email) {
    	this.customerEmail = email;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        activity = getActivity();

        // Create dialog view and wire up views
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fraud_block, null);
        ButterKnife.bind(this, view);

        // Set dialog background color
        Drawable d = new ColorDrawable(Color.BLACK);
        // Alpha 130 out of 255 gives about 51% black over the content behind.
        d.setAlpha(130);
        dialog.getWindow().setBackgroundDrawable(d);

        // Set dialog content view
        dialog.getWindow().setContentView(view);

        // Set the max dialog window dimensions
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The attribute object returned by getAttributes is changed in place, so the window fills
        // the screen and centres its content.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;

        // Close dialog when touch is outside the narrower dialog
        dialog.setCanceledOnTouchOutside(true);

        // Keep a reference to the dialog to allow cancelling
        mAlertDialog = dialog;
        
        // Wire up contact link to customer email
        if(customerEmail != null) {
	        String message = "Contact your customer directly";
	        String tosLinkHTML = "<a href='mailto:" + TextUtils.htmlEncode(customerEmail) + "'>" + message  + "</a>";
			Spannable spannedText = Spannable.Factory.getInstance()
			.newSpannable(Html.fromHtml(tosLinkHTML));
			int color = this.getResources().getColor(R.color.control_regular_blue);
			// The anchor's only visible text is message, so a span from 0 to its length (30
			// characters) colours the whole link.
			int spanLength = message.length();
			spannedText.setSpan(new ForegroundColorSpan(color), 0,
			spanLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			contactLink.setText(spannedText);
			contactLink.setClickable(true);
			// Without LinkMovementMethod, the mailto URL span would not respond to taps.
			contactLink.setMovementMethod(LinkMovementMethod.getInstance());
        }
        
        // Return view
        return dialog;
    }

    @OnClick(R.id.buttonFraudBlock)
    public void block() {

        // The refund listener is attached before execute, so onPreExecute can show the progress
        // bar.
        RefundTransactionAsync<Charge> refundStripeAsync = new RefundTransactionAsync<>(getActivity(), null);
        refundStripeAsync.setRefundListener(refundStripeListener);

        refundStripeAsync.setAccountId(accountID);
        refundStripeAsync.setTransactionId(transactionID);
        refundStripeAsync.execute();
    }

    @OnClick(R.id.buttonCancel)
    public void cancel() {
        mAlertDialog.dismiss();
    }

    /**
     * Reports this charge as fraudulent
     */
    private void blockCharge() {

        // Uses the stored activity, because this runs from a task callback and getActivity() may
        // return null once the fragment is detached.
        final UpdateTransactionAsync<ExpandedCharge> updateStripeAsync = new UpdateTransactionAsync<>(activity);

        final Map<String, Object> details = new HashMap<>();
        details.put("user_report", "fraudulent");

        // The nested map sends the value as fraud_details[user_report] = "fraudulent".
        final Map<String, Object> params = new HashMap<>();
        params.put("fraud_details", details);

        updateStripeAsync.setUpdateListener(updateListener);

        updateStripeAsync.setAccountId(accountID);
        updateStripeAsync.setTitle(activity.getResources().getString(R.string.txt_blocking_charge));
        updateStripeAsync.setTransactionId(transactionID);
        updateStripeAsync.setParams(params);
        updateStripeAsync.execute();
    }

    //
    // Refund Listener
    //

    private RefundTransactionAsync.RefundListener<Charge> refundStripeListener = new RefundTransactionAsync.RefundListener<Charge>() {

        @Override
        public void onPreExecute() {
            showProgressBar();
        }

        @Override
        public void onException(Exception ex) throws RuntimeException {
            refundFailed = true;
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
            blockCharge();
        }

        @Override
        public void onSuccess(Charge response) throws Exception {
            AnalyticsUtils.trackEvent("Refunded Charge");
            refundFailed = false;
            blockCharge();
        }
    };

    //
    // Update Listener
    //

    private UpdateTransactionAsync.UpdateListener updateListener = new UpdateTransactionAsync.UpdateListener() {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onException(Exception ex) throws RuntimeException {

            // Create toast
            hideProgressBar();
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onSuccess() throws Exception {

            hideProgressBar();
            finish();
        }

        // After a failed refund, it only dismisses. After a successful one, it notifies the target
        // with RESULT_CANCELED and no data before dismissing. That requires a target fragment to
        // have been set.
        private void finish() {

        	if(refundFailed == true) {
                mAlertDialog.dismiss();
				return;
			}
			
			// Notify target fragment
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);

            // Dismiss alert
            mAlertDialog.dismiss();
        }
    };

    /**
     * Casts the stored activity, so a host that is not an AppCompatActivity throws
     * ClassCastException.
     */
    private void showProgressBar() {
        ((AppCompatActivity)activity).setProgressBarIndeterminate(true);
        ((AppCompatActivity)activity).setProgressBarIndeterminateVisibility(true);
    }

    private void hideProgressBar() {
        ((AppCompatActivity)activity).setProgressBarIndeterminate(false);
        ((AppCompatActivity)activity).setProgressBarIndeterminateVisibility(false);
    }
}
