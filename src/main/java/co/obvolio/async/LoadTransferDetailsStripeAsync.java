/*
 * call fetches the transfer first, then pages through the balance transactions filtered by that
 * transfer id and adds each to an ExpandedTransfer built from the transfer's id, amount, currency
 * and date. Both requests use the same per-request options. The hooks pass the start, the result
 * or the error to the listener when one is set; onException also logs.
 */
package co.obvolio.async;

import co.obvolio.model.stripe.ExpandedTransfer;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

import com.stripe.model.BalanceTransaction;
import com.stripe.model.Transfer;
import com.stripe.net.RequestOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads one Stripe transfer with the balance transactions (charges, refunds, fees) it paid out,
 * using the access token of the given account.
 */
public class LoadTransferDetailsStripeAsync extends SafeAsyncTask<ExpandedTransfer> {
    private static String TAG = "LoadTransferDetailsStripeAsync";
    private LoadTransferStripeListener loadTransferStripeListener;
    private Long accountId;
    private String transferId;

    public interface LoadTransferStripeListener {
        public void onPreExecute();
        public void onSuccess(final ExpandedTransfer transfer) throws Exception;
        public void onException(final Exception exception) throws RuntimeException;
    }

    /**
     * accountId must resolve through AccountsService.findById, since call reads the account's
     * access token at once.
     */
    public LoadTransferDetailsStripeAsync(Long accountId, String transferId) {
        this.accountId = accountId;
        this.transferId = transferId;
    }

    public void setLoadTransferStripeListener(LoadTransferStripeListener listener) {
        this.loadTransferStripeListener = listener;
    }

    protected void onPreExecute() throws Exception {
        if (this.loadTransferStripeListener != null) {
            this.loadTransferStripeListener.onPreExecute();
        }
    }

    @Override
    public ExpandedTransfer call() throws Exception {
        ApplicationAccount acc = AccountsService.findById(this.accountId);
        // Setting the API key per request makes both calls act with this account's Stripe token
        // instead of a global key.
        RequestOptions options = RequestOptions.builder().setApiKey(acc.getAccessToken()).build();

        Transfer transfer = Transfer.retrieve(transferId, options);
        ExpandedTransfer expanded = new ExpandedTransfer(transfer.getId(), transfer.getAmount(),
                transfer.getCurrency(), transfer.getDate());

        Map<String, Object> params = new HashMap<>();
        params.put("transfer", transferId);
        // limit is the page size only; autoPagingIterable keeps fetching pages until the list
        // ends, so 250 transactions take three requests of 100, 100 and 50.
        params.put("limit", 100);
        // Each balance transaction is added in the order Stripe lists it, with its source, created
        // time, amount, fee, description, type and currency.
        for (BalanceTransaction bt : BalanceTransaction.list(params, options).autoPagingIterable()) {
            expanded.addTransferCharge(bt.getSource(), bt.getCreated(), bt.getAmount(), bt.getFee(),
                    bt.getDescription(), bt.getType(), bt.getCurrency());
        }
        AppLog.d(TAG, "call", "charges: " + expanded.getCharges().size());
        return expanded;
    }

    protected void onSuccess(final ExpandedTransfer transfer) throws Exception {
        if (this.loadTransferStripeListener != null) {
            this.loadTransferStripeListener.onSuccess(transfer);
        }
    }

    protected void onException(final Exception exception) throws RuntimeException {
        AppLog.e(TAG, "onException", "exception: " + exception.getMessage());
        if (this.loadTransferStripeListener != null) {
            this.loadTransferStripeListener.onException(exception);
        }
    }
}
