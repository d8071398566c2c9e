/*
 * Retrieves one ExpandedCharge by transaction id, using the access token of the account found by
 * id. call then copies the ids of the invoice and customer detail objects into the plain invoice
 * and customer fields, leaving null where a detail is absent. Start, result and failure are each
 * logged and then forwarded to the optional listener.
 */
package co.obvolio.async;

import co.obvolio.model.stripe.ExpandedCharge;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

public class LoadTransactionDetailsStripeAsync extends SafeAsyncTask<ExpandedCharge> {
    private static String TAG = "LoadTransactionDetailsStripeAsync";
    private LoadTransactionStripeListener loadTransactionStripeListener;
    private Long accountId;
    private String transactionId;

    public interface LoadTransactionStripeListener {
        public void onPreExecute();
        public void onSuccess(final ExpandedCharge charge) throws Exception;
        public void onException(final Exception exception) throws RuntimeException;
    }

    public LoadTransactionDetailsStripeAsync(Long accountId, String transactionId) {
        this.accountId = accountId;
        this.transactionId = transactionId;
    }

    public void setLoadTransactionStripeListener(LoadTransactionStripeListener listener) {
        this.loadTransactionStripeListener = listener;
    }

    protected void onPreExecute() throws Exception {
        AppLog.v(TAG, "onPreExecute", "started");
        if (this.loadTransactionStripeListener != null) {
            this.loadTransactionStripeListener.onPreExecute();
        }
    }

    @Override
    public ExpandedCharge call() throws Exception {
        AppLog.v(TAG, "call", "started");


            ApplicationAccount acc = AccountsService.findById(this.accountId);
            AppLog.d(TAG, "call", "account id: " + accountId);

            // The token goes into this one retrieve call instead of being set on the static
            // Stripe.apiKey.
            ExpandedCharge charge =  ExpandedCharge.retrieve(transactionId, acc.getAccessToken());
            // Copying keeps the id fields in step with the detail objects. Example: a charge whose
            // customer detail has id X ends with customer X, and one with no customer detail ends
            // with customer null.
            charge.setInvoice(charge.getInvoiceDetails() == null ? null : charge.getInvoiceDetails().getId());
            charge.setCustomer(charge.getCustomerDetails() != null ? charge.getCustomerDetails().getId() : null);
            return charge;
    }

    protected void onSuccess(final ExpandedCharge charge) throws Exception {
        AppLog.v(TAG, "onSuccess", "started");
        AppLog.d(TAG, "onSuccess", "charge id: " + charge.getId());
        if (this.loadTransactionStripeListener != null) {
            this.loadTransactionStripeListener.onSuccess(charge);
        }
    }

    /**
     * The message and stack trace are logged first, so failures are recorded even when no listener
     * is attached.
     */
    protected void onException(final Exception exception) throws RuntimeException {
        AppLog.v(TAG, "onException", "started");
        AppLog.e(TAG, "onException", "exception: " + exception.getMessage());
        exception.printStackTrace();
        if (this.loadTransactionStripeListener != null) {
            this.loadTransactionStripeListener.onException(exception);
        }
    }
}
