/*
 * Shows today's approved revenue, converted into the default currency, along with the number of
 * approved charges and the active account's name. onCreateView keeps the views and the hosting
 * activity in fields, and onActivityCreated starts LoadDailyRevenueAsync. The task's call method
 * loads today's approved transactions for a range given in seconds and sums their converted
 * amounts into totalAmount. onSuccess formats that total and picks the singular or plural charge
 * label, while onException only logs.
 */
package co.obvolio.ui.fragment.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.PreferenceUtils;

import java.util.Date;
import java.util.List;

public class DailyRevenueFragment extends Fragment {

    private static String                  TAG    = "DailyRevenueFragment";
    private        ApplicationAccount      mAccount;
    private        TextView                mTotalAmount;
    private        TextView                mTotalTransactions;
    private        TransactionEventService mTransactionService;
    private        TextView                mAccountLabel;
    private        Activity                mActivity;

    public DailyRevenueFragment() {
    }

    public static DailyRevenueFragment newInstance() {
        DailyRevenueFragment fragment = new DailyRevenueFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreateView", "started");
        View v = inflater.inflate(R.layout.fragment_daily_revenue, container, false);
        mTotalAmount = (TextView) v.findViewById(R.id.txtTotalAmount);
        mTotalTransactions = (TextView) v.findViewById(R.id.txtTotalTransactions);
        mAccountLabel = (TextView) v.findViewById(R.id.txtAccountLabel);
        // The activity is kept here because call reads the preference and exchange rates through
        // mActivity rather than calling getActivity.
        mActivity = getActivity();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new LoadDailyRevenueAsync().execute();
    }

    private class LoadDailyRevenueAsync extends SafeAsyncTask<Void> {

        private long   totalAmount       = 0;
        private int    totalTransactions = 0;
        private String currency;

        @Override
        public Void call() throws Exception {
            Date beginOfDay = DateUtils.getStartOfTheDay(new Date());
            Date endOfDay = DateUtils.getEndOfTheDay(new Date());

            // Date.getTime returns milliseconds, so dividing by 1000 passes Unix seconds for the
            // start and end of the current day as DateUtils computes them; no account id is
            // passed, unlike the counts in BalanceGraphFragment.
            List<TransactionEvent> transactions = TransactionEventService.getApprovedTransactions(beginOfDay.getTime() / 1000, endOfDay.getTime() / 1000);
            currency = PreferenceUtils.getInstance(mActivity).getString("default_currency");
            // A null or empty list leaves both totals at 0, so onSuccess shows a zero amount and
            // "0" followed by the plural charges label.
            if (transactions != null && transactions.size() > 0) {
                totalTransactions = transactions.size();
                for (TransactionEvent te : transactions) {
                    String fromCurrency = te.getCurrency();
                    long amount = te.getAmount();
                    float exchanged = CurrencyService.exchangeRateTo(mActivity, currency, fromCurrency);
                    // Each transaction is converted and truncated before summing; for example,
                    // 1999 at a rate of 0.5 gives 999.5, which adds 999.
                    amount = (long) (exchanged * amount);
                    totalAmount += amount;
                }
            }
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            int stringId = R.string.txt_charges;
            // Only a count of exactly one takes the singular string; 0 and 2 or more keep the
            // plural.
            if (totalTransactions == 1) {
                stringId = R.string.txt_charge;
            }
            mTotalAmount.setText(CurrencyService.formatValueWithCentsWithCurrency(totalAmount, currency));
            mTotalTransactions.setText(totalTransactions + " " + mActivity.getResources().getString(stringId));
            new AccountsService();
            ApplicationAccount account = AccountsService.getActiveAccount();
            mAccountLabel.setText(mActivity.getString(R.string.txt_account) + ": " + account.getDisplayName()
                                                                                                          .toUpperCase());
            mAccountLabel.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Failures are only logged, so the views are not updated and mAccountLabel is never
            // made visible on this path.
            AppLog.e(TAG, "LoadDailyRevenueAsync.onException", e.getMessage());
            e.printStackTrace();
        }
    }
}
