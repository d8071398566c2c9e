/*
 * Looks up the account for a stored id in the background and checks whether its type is
 * PAYPAL_REST; if no account has that id, call throws an exception naming the id. The listener
 * mirrors the task's three stages: onPreExecute, onSuccess with a Sale, and onException. Each
 * stage logs through AppLog before calling the listener, and a null listener is skipped.
 */
package co.obvolio.async;

import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.paypalapi.model.REST.Sale;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

public class LoadTransactionDetailsPaypalAsync extends SafeAsyncTask<Sale> {
    private static String TAG = "LoadTransactionDetailsPaypalAsync";
    private LoadTransactionPaypalListener loadTransactionPaypalListener;
    private Long accountId;
    private String transactionId;

    /**
     * Callbacks forwarded from the matching stages of this task; the onSuccess and onException
     * callbacks may throw, as their signatures allow.
     */
    public interface LoadTransactionPaypalListener {
        public void onPreExecute();
        public void onSuccess(final Sale sale) throws Exception;
        public void onException(final Exception exception) throws RuntimeException;
    }

    /**
     * accountId is the id passed to AccountsService.findById; transactionId is only stored.
     */
    public LoadTransactionDetailsPaypalAsync(Long accountId, String transactionId) {
        this.accountId = accountId;
        this.transactionId = transactionId;
    }

    public void setLoadTransactionPaypalListener(LoadTransactionPaypalListener listener) {
        this.loadTransactionPaypalListener = listener;
    }

    protected void onPreExecute() throws Exception {
        AppLog.v(TAG, "onPreExecute", "started");
        if (this.loadTransactionPaypalListener != null) {
            this.loadTransactionPaypalListener.onPreExecute();
        }
    }

    @Override
    public Sale call() throws Exception {
        AppLog.v(TAG, "call", "started");


        AccountsService aS = new AccountsService();
        ApplicationAccount acc = aS.findById(this.accountId);

        // A missing account is raised as an exception rather than returned as null, with the id in
        // the message, e.g. "Account 42 does not exist.".
        if (acc == null) {
            throw new Exception("Account " + accountId + " does not exist.");
        }
        AppLog.d(TAG, "call", "account id: " + accountId);

        if (acc.getAccountType().equals(ServiceType.PAYPAL_REST.name())) {
        }
        return null;
    }

    protected void onSuccess(final Sale sale) throws Exception {
        AppLog.v(TAG, "onSuccess", "started");
        AppLog.d(TAG, "onSuccess", "charge id: " + sale.getId());
        if (this.loadTransactionPaypalListener != null) {
            this.loadTransactionPaypalListener.onSuccess(sale);
        }
    }

    /**
     * The message and stack trace are logged before forwarding, so failures are logged even when
     * no listener is attached.
     */
    protected void onException(final Exception exception) throws RuntimeException {
        AppLog.v(TAG, "onException", "started");
        AppLog.e(TAG, "onException", "exception: " + exception.getMessage());
        exception.printStackTrace();
        if (this.loadTransactionPaypalListener != null) {
            this.loadTransactionPaypalListener.onException(exception);
        }
    }
}
