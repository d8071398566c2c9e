/*
 * call runs four Payworks requests in a fixed order: the merchant identifier from the first feeds
 * both the secret-key request and the reader assignment, and the reader identifier from the lookup
 * feeds the assignment. A throw at any step ends call before the account is changed. The listener,
 * when set, hears only the outcome.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.payworks.model.IdentifierRequest;
import co.obvolio.payworks.model.IdentifierResponse;
import co.obvolio.payworks.model.ReaderIdentifierResponse;
import co.obvolio.payworks.model.SecretKeyRequest;
import co.obvolio.payworks.model.SecretKeyResponse;
import co.obvolio.payworks.model.identifierRequest.processingPath.Details;
import co.obvolio.payworks.service.PayworksApi;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

/**
 * Makes the active Stripe account a Payworks merchant with a card reader: creates the merchant
 * (paying through the account's Stripe connection), gets its secret key, looks up the reader by
 * serial number and assigns it. Merchant id and key are stored on the account only when every
 * step succeeded.
 */
public class PayworksCreateMerchantAsync extends SafeAsyncTask<Void> {
    private static String TAG = PayworksCreateMerchantAsync.class.getSimpleName();

    private PayworksCreateMerchantListener listener;
    private String readerSN;

    public interface PayworksCreateMerchantListener {
        void onCheckStatusSuccess();

        void onCheckStatusFailed(Exception e);
    }

    public PayworksCreateMerchantAsync(Context context, PayworksCreateMerchantListener listener, String readerSN) {
        this.listener = listener;
        this.readerSN = readerSN;
    }

    @Override
    public Void call() throws Exception {
        // The account is read when call runs, so it is whichever account is active then, not at
        // construction.
        ApplicationAccount account = AccountsService.getActiveAccount();

        // The merchant is created under the account's name, with its Stripe access token and
        // account id in the processing details.
        IdentifierResponse merchant = PayworksApi.createMerchant(new IdentifierRequest(account.getName(),
                new Details(account.getAccessToken(), "STRIPE", account.getAccountId(), "DIRECT")), true);
        SecretKeyResponse key = PayworksApi.getSecretKey(merchant.getIdentifier(), new SecretKeyRequest(), true);

        ReaderIdentifierResponse reader = PayworksApi.getReaderIdentifier(readerSN, true);
        // A lookup that returns nothing or no identifier is turned into an exception; by this
        // point the merchant and its key already exist, but the account receives neither.
        if (reader == null || reader.getIdentifier() == null) {
            throw new Exception("Reader " + readerSN + " not found");
        }
        PayworksApi.assignReader(merchant.getIdentifier(), reader.getIdentifier(), true);
        AppLog.d(TAG, "call", "merchant " + merchant.getIdentifier() + " has reader " + reader.getIdentifier());

        account.setMerchantId(merchant.getIdentifier());
        account.setMerchantKey(key.getSecretKey());
        return null;
    }

    @Override
    protected void onSuccess(Void v) throws Exception {
        if (listener != null) {
            listener.onCheckStatusSuccess();
        }
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // Logs first so a failure is recorded with or without a listener.
        AppLog.e(TAG, "onException", "exception: " + e.getMessage());
        if (listener != null) {
            listener.onCheckStatusFailed(e);
        }
    }
}
