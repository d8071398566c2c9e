/*
 * Set accountId, and for Stripe also transactionId, before the task runs; amount and partial are
 * optional. call picks its branch by the runtime type of txn, and the result type differs per
 * branch, so listeners receive an Object and must check what they got.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.paypalapi.Paypal;
import co.obvolio.paypalapi.model.classic.merchant.PaypalTransactionDetails;
import co.obvolio.paypalapi.util.PaypalUtils;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

import com.stripe.model.Charge;

import java.util.HashMap;
import java.util.Map;

/**
 * Refunds a charge of the given account. With a PayPal Classic transaction (T =
 * PaypalTransactionDetails) it goes through PayPal and passes PayPal's answer ("success") on as a
 * String; otherwise it refunds the Stripe charge transactionId and passes on the refunded Charge.
 * An unset amount refunds the whole Stripe charge.
 */
public class RefundTransactionAsync<T> extends SafeAsyncTask<Object> {
    private static String TAG = RefundTransactionAsync.class.getSimpleName();

    private T txn;
    private Long accountId;
    private String transactionId;
    /**
     * Boxed so that null can mean no amount was set; setAmount boxes its int, so once it is called
     * a value is always present.
     */
    private Integer amount;
    /**
     * Read only in the PayPal branch, where it goes to refundTransaction.
     */
    private boolean partial;
    private RefundListener refundListener;

    public interface RefundListener<R> {
        void onPreExecute();

        void onSuccess(R result) throws Exception;

        void onException(Exception e) throws RuntimeException;
    }

    public RefundTransactionAsync(Context context, T txn) {
        this.txn = txn;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    public void setRefundListener(RefundListener refundListener) {
        this.refundListener = refundListener;
    }

    @Override
    protected void onPreExecute() throws Exception {
        if (refundListener != null) {
            refundListener.onPreExecute();
        }
    }

    @Override
    public Object call() throws Exception {
        ApplicationAccount account = AccountsService.findById(accountId);

        // A null txn or any other type falls through to the Stripe branch.
        if (txn instanceof PaypalTransactionDetails) {
            String result = Paypal.getApiClassic(new String[]{account.getAccessToken(), account.getRefreshToken()})
                    .refundTransaction(((PaypalTransactionDetails) txn).getDetailsResponse(),
                            PaypalUtils.FormatAmount(amount), partial);
            // Only the exact string success counts; a null answer becomes a fixed message so the
            // exception always carries text.
            if (!"success".equals(result)) {
                throw new Exception(result != null ? result : "Refund failed");
            }
            return result;
        }

        AppLog.d(TAG, "call", "amount: " + amount);
        Charge charge = Charge.retrieve(transactionId, account.getAccessToken());
        // Stripe amounts are in the currency's smallest unit: an amount of 500 on a 2000 charge
        // refunds 500 and leaves 1500; without params the whole remaining amount is refunded.
        if (amount != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("amount", amount);
            return charge.refund(params, account.getAccessToken());
        }
        return charge.refund(account.getAccessToken());
    }

    @Override
    protected void onSuccess(Object result) throws Exception {
        if (refundListener != null) {
            refundListener.onSuccess(result);
        }
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // Logs before forwarding, so a failed refund is recorded even with no listener set.
        AppLog.e(TAG, "onException", "exception: " + e.getMessage());
        if (refundListener != null) {
            refundListener.onException(e);
        }
    }
}
