/*
 * Loads the details of one transaction for an account of type PAYPAL_CLASSIC, optionally after a
 * delay. call first sleeps for delaySeconds, resolves the account by id and throws if it is
 * missing. It then builds a classic client from the active account's tokens, retrieves the
 * transaction and, when the transaction has an order time, searches transactions from that date
 * for the same id. The two responses are merged into PaypalTransactionDetails, or only the detail
 * response is wrapped when its ack is "Failure"; an account of another type yields null. The
 * listener receives all three stages, each logged first.
 */
package co.obvolio.async;

import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.paypalapi.Paypal;
import co.obvolio.paypalapi.PaypalApiClassic;
import co.obvolio.paypalapi.model.classic.merchant.GetTransactionDetailsResponse;
import co.obvolio.paypalapi.model.classic.merchant.PaypalTransactionDetails;
import co.obvolio.paypalapi.model.classic.merchant.TransactionSearchResponse;
import co.obvolio.paypalapi.util.PaypalUtils;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

import java.util.concurrent.TimeUnit;

public class LoadTransactionDetailsPaypalClassicAsync extends SafeAsyncTask<PaypalTransactionDetails> {
    private static String TAG = "LoadTransactionDetailsPaypalAsync";
    private LoadTransactionPaypalClassicListener loadTransactionPaypalClassicListener;
    private Long accountId;
    private String transactionId;
    /**
     * Zero means no wait; a positive value is the number of seconds call sleeps on the worker
     * before querying, so 3 delays the lookup by three seconds.
     */
    private int delaySeconds = 0;

    public interface LoadTransactionPaypalClassicListener {
        public void onPreExecute();

        public void onSuccess(final PaypalTransactionDetails details) throws Exception;

        public void onException(final Exception exception) throws RuntimeException;
    }

    public LoadTransactionDetailsPaypalClassicAsync(Long accountId, String transactionId) {
        this.accountId = accountId;
        this.transactionId = transactionId;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    public void setDelaySeconds(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * call reads transactionId when it runs, so a change made before execution is the id that gets
     * queried.
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setLoadTransactionPaypalClassicListener(LoadTransactionPaypalClassicListener listener) {
        this.loadTransactionPaypalClassicListener = listener;
    }

    protected void onPreExecute() throws Exception {
        AppLog.v(TAG, "onPreExecute", "started");
        if (this.loadTransactionPaypalClassicListener != null) {
            this.loadTransactionPaypalClassicListener.onPreExecute();
        }
    }

    @Override
    public PaypalTransactionDetails call() throws Exception {
        if (delaySeconds != 0) {
            // The sleep can be interrupted, and an InterruptedException then leaves call like any
            // other exception.
            TimeUnit.SECONDS.sleep(delaySeconds);
        }
        AppLog.v(TAG, "call", "started");

        AccountsService aS = new AccountsService();
        ApplicationAccount acc = aS.findById(this.accountId);

        if (acc == null) {
            throw new Exception("Account " + accountId + " does not exist.");
        }

        PaypalTransactionDetails details = null;
        if (acc.getAccountType().equals(ServiceType.PAYPAL_CLASSIC.name())) {
            // The client uses the tokens of the active account, not of the account found by
            // accountId; that lookup only drives the existence and type checks.
            PaypalApiClassic client = Paypal.getApiClassic(AccountsService.getActiveAccountTokens());
            GetTransactionDetailsResponse transactionDetails = client.retrieveTransaction(transactionId);
            TransactionSearchResponse transactionSearch = null;
            // The search needs a start date, so it runs only when the detail response has an order
            // time, parsed with PaypalUtils.ParseDate. Otherwise transactionSearch stays null and
            // is passed as null into the merged details.
            if (transactionDetails != null && transactionDetails.getOrderTime() != null) {
                transactionSearch = client.retrieveTransactions(PaypalUtils.ParseDate(transactionDetails.getOrderTime()), transactionId);
            }
            // Comparing from the constant keeps a null ack from throwing. A "Failure" ack logs the
            // error message and wraps only the detail response, dropping any search result.
            if ("Failure".equals(transactionDetails.getAck())) {
                AppLog.d(TAG, "LoadTransactionDetailsPaypalClassicAsync", transactionDetails.getErrorMessage());
                details = new PaypalTransactionDetails(transactionDetails);
            } else {
                details = new PaypalTransactionDetails(transactionDetails, transactionSearch);
            }
        }
        return details;
    }

    /**
     * response is null when the account type was not PAYPAL_CLASSIC, and it is passed on as is.
     */
    protected void onSuccess(final PaypalTransactionDetails response) throws Exception {
        AppLog.v(TAG, "onSuccess", "started");
        if (this.loadTransactionPaypalClassicListener != null) {
            this.loadTransactionPaypalClassicListener.onSuccess(response);
        }
    }

    /**
     * Only the message is logged here; no stack trace is printed before forwarding.
     */
    protected void onException(final Exception exception) throws RuntimeException {
        AppLog.v(TAG, "onException", "started");
        AppLog.e(TAG, "onException", "exception: " + exception.getMessage());
        if (this.loadTransactionPaypalClassicListener != null) {
            this.loadTransactionPaypalClassicListener.onException(exception);
        }
    }
}
