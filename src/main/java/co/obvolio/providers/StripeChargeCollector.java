/*
 * Fetches one page of up to 30 Stripe charges per call, converts them to TransactionEvents and
 * replaces stored events with the same transaction ids. hasMore() reads a static flag set from the
 * last page, and callers page further back by calling collect again with isAdd set. A static
 * collectingData flag makes an overlapping call return false without fetching.
 */
package co.obvolio.providers;

import android.content.Context;

import co.obvolio.ControlApplication;
import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.TransactionEventUtils;

import com.stripe.Stripe;
import com.stripe.model.Charge;
import com.stripe.model.ChargeCollection;
import com.stripe.net.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StripeChargeCollector implements ChargeCollector {

    private static String TAG = "StripeChargeCollector";

    private static final int LIMIT = 30;

    private static boolean collectingData = false;

    /**
     * Set only from a fetched page; shared by all instances, and it keeps its old value when a
     * later fetch fails.
     */
    private static boolean hasMore = false;

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public boolean collect(Context context, ApplicationAccount applicationAccount, int numberOfDays, boolean isAdd) {
        AppLog.i(TAG, "collectStripeData", "Collecting data from Stripe account: " + applicationAccount.getName());
        boolean result = false;
        if (!collectingData) {
            collectingData = true;
            Map<String, Object> params = new HashMap<>();
            params.put("limit", LIMIT);
            // With isAdd, the request starts after the oldest stored event, so Stripe returns the
            // next older page; after a first page of 30 charges, the next call fetches charges 31
            // to 60.
            TransactionEvent last = TransactionEventService.getOldestTransaction();
            if (isAdd && last != null) {
                params.put("starting_after", last.getTransactionId());
            }
            List<TransactionEvent> tempChargeList = new ArrayList<>();
            ChargeCollection chargeList;
            String apiKey = applicationAccount.getAccessToken();
            // Both the global Stripe key and the per-request options get this account's token.
            Stripe.apiKey = apiKey;
            try {
                RequestOptions options = (new RequestOptions.RequestOptionsBuilder()).setApiKey(apiKey).build();

                chargeList = Charge.list(params, options);
            } catch (Exception e) {
                e.printStackTrace();
                collectingData = false;
                return false;
            }
            // The finally clears the flag even when a conversion throws; that exception still
            // reaches the caller.
            try {
            int size = chargeList.getData().size();
            for (int i = 0; i < size; i++) {
                Charge ch = chargeList.getData().get(i);
                TransactionEvent transactionEvent = TransactionEventUtils.fromCharge(context, applicationAccount.getId(),
                        applicationAccount.getName(), ServiceType.STRIPE.name(), ch);
                tempChargeList.add(transactionEvent);
            }
            hasMore = chargeList.getHasMore();
            AppLog.d(TAG, "FINISH LOAD CHARGES", "has More: " + hasMore);
            // Stored events with the same ids are deleted first, so reloading a page adds no
            // duplicates; the new list is then saved in one transaction, and the empty-state
            // screen is dismissed if the main activity exists.
            if (tempChargeList.size() > 0) {
                result = true;
                for (int i = 0; i < tempChargeList.size(); i++) {
                    TransactionEventService.deleteByTransactionId(tempChargeList.get(i).getTransactionId());
                }
                TransactionEvent.saveInTx(tempChargeList);
                MainActivity mainActivity = ControlApplication.getMainActivity();
                if (mainActivity != null) {
                    mainActivity.dismissNoTransactionsFragment();
                }
            }
            } finally {
                collectingData = false;
            }
        } else {
            AppLog.i(TAG, "collectStripeData", "Collecting abort");
        }

        return result;
    }
}
