/*
 * Captures an already authorised Stripe charge for a stored account and reports the refreshed
 * charge to a listener. The caller builds the task with a Context and must set the account id and
 * transaction id, plus an optional amount, before it runs, because call() reads them directly.
 * call() looks up the account to get its access token, retrieves the charge, and captures it
 * either for the given amount or in full. It then retrieves the charge again so the listener sees
 * the state after capture, while a progress dialog covers the work until onFinally dismisses it.
 */
package co.obvolio.async;

import android.app.ProgressDialog;
import android.content.Context;

import co.obvolio.R;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

import com.stripe.model.Charge;

import java.util.HashMap;
import java.util.Map;

public class CaptureTransactionStripeAsync extends SafeAsyncTask<Charge> {
    private static String TAG = CaptureTransactionStripeAsync.class.getSimpleName();

    /**
     * Created in onPreExecute only when resources are available and left null otherwise, which
     * onFinally tolerates.
     */
    private ProgressDialog progress;
    private Context context;
    private Long accountId;
    private String transactionId;
    /**
     * Sent as Stripe's amount parameter; null means the full authorised amount is captured.
     */
    private Integer amount;

    private CaptureStripeListener captureStripeListener;

    public CaptureTransactionStripeAsync(Context context) {
        this.context = context;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setCaptureStripeListener(CaptureStripeListener captureStripeListener) {
        this.captureStripeListener = captureStripeListener;
    }

    @Override
    protected void onPreExecute() throws Exception {
        AppLog.v(TAG, "onPreExecute", "started");
        // The listener hook runs before the dialog is shown.
        if (this.captureStripeListener != null) {
            this.captureStripeListener.onPreExecute();
        }

        if (context.getResources() != null) {
            this.progress = ProgressDialog.show(this.context, "", context.getResources().getString(R.string.txt_capturing));
        }
    }

    @Override
    public Charge call() throws Exception {
        AppLog.v(TAG, "call", "started");
        AccountsService accountsService = new AccountsService();
        // The account is used without a null check, so an unknown accountId makes call() throw
        // instead of returning a charge.
        ApplicationAccount account = accountsService.findById(accountId);

        AppLog.v(TAG, "call", "amount is: " + amount);
        Map<String, Object> params;
        Charge charge = Charge.retrieve(this.transactionId, account.getAccessToken());

        // Partial capture: an amount of 500 sends {"amount": 500} and captures only that part.
        // Without an amount the whole charge is captured using the account's token.
        if (this.amount != null) {
            params = new HashMap<>();
            params.put("amount", this.amount);
            charge.capture(params);
        } else {
            charge.capture(account.getAccessToken());
        }
        // The charge is fetched again instead of returning the local object, so the result
        // reflects its state after capture.
        return Charge.retrieve(this.transactionId, account.getAccessToken());

    }

    @Override
    protected void onSuccess(Charge charge) throws Exception {
        AppLog.v(TAG, "onSuccess", "started");
        if (this.captureStripeListener != null) {
            captureStripeListener.onSuccess(charge);
        }
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        AppLog.v(TAG, "onException", "started");
        AppLog.e(TAG, "onException", "exception: " + e.getMessage());
        if (this.captureStripeListener != null) {
            captureStripeListener.onException(e);
        }
    }

    @Override
    protected void onFinally() {
        if (this.progress != null) {
            this.progress.dismiss();
        }
    }

    public interface CaptureStripeListener {
        void onPreExecute();

        void onSuccess(Charge charge) throws Exception;

        void onException(Exception e) throws RuntimeException;
    }


}
