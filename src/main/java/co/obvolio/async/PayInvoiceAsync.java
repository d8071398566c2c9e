/*
 * accountId and invoiceId must be set before the task runs, as call uses both directly. call
 * retrieves the invoice, asks Stripe to pay it and then retrieves the charge named on the paid
 * invoice, all with the account's access token; the listener gets the start, that Charge, or the
 * exception.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

import com.stripe.model.Charge;
import com.stripe.model.Invoice;

/**
 * Pays an open Stripe invoice again (a retry of its failed charge transactionId) and passes on the
 * charge the payment made.
 */
public class PayInvoiceAsync<T> extends SafeAsyncTask<Charge> {
    private static String TAG = PayInvoiceAsync.class.getSimpleName();

    private Long accountId;
    private String invoiceId;
    private String transactionId;
    private PayInvoiceListener<Charge> payInvoiceListener;

    public interface PayInvoiceListener<R> {
        void onPayInvoicePreExecute();

        void onPayInvoiceSuccess(R result) throws Exception;

        void onPayInvoiceException(Exception e) throws RuntimeException;
    }

    public PayInvoiceAsync(Context context, T txn) {
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setPayInvoiceListener(PayInvoiceListener<Charge> payInvoiceListener) {
        this.payInvoiceListener = payInvoiceListener;
    }

    @Override
    protected void onPreExecute() throws Exception {
        if (payInvoiceListener != null) {
            payInvoiceListener.onPayInvoicePreExecute();
        }
    }

    @Override
    public Charge call() throws Exception {
        // Looked up when call runs, so the token current at that moment is used.
        ApplicationAccount account = AccountsService.findById(accountId);
        AppLog.d(TAG, "call", "invoice " + invoiceId + " of charge " + transactionId);
        Invoice invoice = Invoice.retrieve(invoiceId, account.getAccessToken());
        // pay returns the invoice as updated by the payment; a refused payment makes the Stripe
        // library throw, and call ends before any charge lookup.
        Invoice paid = invoice.pay(account.getAccessToken());
        return Charge.retrieve(paid.getCharge(), account.getAccessToken());
    }

    @Override
    protected void onSuccess(Charge charge) throws Exception {
        if (payInvoiceListener != null) {
            payInvoiceListener.onPayInvoiceSuccess(charge);
        }
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // Logged before forwarding, so failures show in the log even without a listener.
        AppLog.e(TAG, "onException", "exception: " + e.getMessage());
        if (payInvoiceListener != null) {
            payInvoiceListener.onPayInvoiceException(e);
        }
    }
}
