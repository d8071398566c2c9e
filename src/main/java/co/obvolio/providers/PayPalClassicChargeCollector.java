/*
 * Pulls PayPal Classic transactions for a date window in one request and saves each payment as a
 * TransactionEvent. A static flag shared by all instances makes an overlapping run return false at
 * once, and hasMore is always false because no paging is done.
 */
package co.obvolio.providers;

import android.content.Context;

import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.paypalapi.Paypal;
import co.obvolio.paypalapi.PaypalApiClassic;
import co.obvolio.paypalapi.model.classic.merchant.TransactionSearchResponse;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.TransactionEventUtils;

import java.util.Date;

public class PayPalClassicChargeCollector implements ChargeCollector {

    private static String TAG = "PayPalChargeCollector";

    /**
     * Static, so it guards every instance in the process; it is cleared on success and on error,
     * so one failure does not block later runs.
     */
    private static boolean collectingData = false;

    public PayPalClassicChargeCollector() {
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public boolean collect(Context context, ApplicationAccount applicationAccount, int numberOfDays, boolean isAdd) {
        AppLog.i(TAG, "collectPaypalDataClassic", "Collecting data from Paypal Classic account: " + applicationAccount.getName());
        boolean result = true;
        if (!collectingData) {
            collectingData = true;
            try {
                // The window starts at getDayInPast(numberOfDays) and ends at the start of
                // tomorrow, so all of today is included.
                Date toStartDate = DateUtils.getDayInPast(numberOfDays);
                Date toEndDate = DateUtils.getStartOfTheDay(DateUtils.getDayInFuture(1));

                // Create a new Paypal API Instance with the active account tokens
                PaypalApiClassic paypalApiClassic = Paypal.getApiClassic(AccountsService.getActiveAccountTokens());

                // Credentials come from the active account's tokens; applicationAccount is only
                // passed on to the event conversion.
                TransactionSearchResponse trans = paypalApiClassic.retrieveTransactions(
                        toStartDate, toEndDate
                );
                if (trans != null) {
                    for (int i = 0; i < trans.getSize(); i++) {
                        // we only get payment data
                        if (trans.getType(i).equals("Payment")) {
                            TransactionEvent transactionEvent = TransactionEventUtils.fromClassicTransaction(applicationAccount, context, trans, i);
                            // A conversion that yields null is skipped; events are saved one at a
                            // time, so an exception midway leaves the earlier ones stored.
                            if (transactionEvent != null) {
                                transactionEvent.save();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception ends the run with false after the flag is released.
                AppLog.e(TAG, "collectPaypalDataClassic", "ERROR: " + e.getMessage());
                e.printStackTrace();
                collectingData = false;
                return false;
            }
            collectingData = false;
        } else {
            AppLog.i(TAG, "collectPaypalDataClassic", "Collecting abort");
            return false;
        }

        return result;
    }
}
