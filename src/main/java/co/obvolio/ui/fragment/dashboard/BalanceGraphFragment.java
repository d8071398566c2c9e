/*
 * Shows the active account's total balance, converted into the user's default currency, and an
 * approval-rate percentage when the active account is not PayPal. onActivityCreated starts
 * LoadBalanceSafeAsync only when a connection is available; otherwise it shows a toast and hides
 * the progress bar. The task's call method chooses Stripe or PayPal Classic by the account's
 * service name and sums converted amounts into currentBalance and pendingBalance. For Stripe it
 * also computes a rate from stored transaction counts. onSuccess writes those task fields into the
 * views captured in onCreateView, and onException puts a fallback text in the balance view.
 */
package co.obvolio.ui.fragment.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.paypalapi.Paypal;
import co.obvolio.paypalapi.PaypalApiClassic;
import co.obvolio.paypalapi.model.classic.common.BasicAmount;
import co.obvolio.paypalapi.util.PaypalUtils;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.PreferenceUtils;

import com.stripe.exception.AuthenticationException;
import com.stripe.model.Balance;
import com.stripe.model.Money;

import java.util.List;

public class BalanceGraphFragment extends Fragment {

	private static String                  TAG    = "BalanceGraphFragment";
	private        TextView                mCurrentBalance;
	private        TextView                mAccountLabel;
	private        TextView                mBalanceCurrency;
	private        TextView                mApprovalRate;
	private        TransactionEventService mTransactionService;
	private        ProgressBar             mProgressBar;

	public BalanceGraphFragment() {
	}

	public static BalanceGraphFragment newInstance(int index) {
		BalanceGraphFragment fragment = new BalanceGraphFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.d(TAG, "onCreateView", "started");
		View v = inflater.inflate(R.layout.fragment_graph_balance, container, false);
		// These fields stay null until the layout is inflated; onSuccess checks mCurrentBalance
		// for null before filling the balance views.
		mCurrentBalance = (TextView) v.findViewById(R.id.txtCurrentBalance);
		mAccountLabel = (TextView) v.findViewById(R.id.txtAccountLabel);
		mBalanceCurrency = (TextView) v.findViewById(R.id.txtCurrentBalanceCurrency);
		mApprovalRate = (TextView) v.findViewById(R.id.txtApprovalRate);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no connection no task runs, so the progress bar is hidden here; otherwise it would
		// never leave its loading state.
		if (ConnectionUtils.isConnectedToInternet(getActivity())) {
			new LoadBalanceSafeAsync().execute();
		}
		else {
			Toast.makeText(getActivity(), getActivity().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
			mProgressBar.setVisibility(View.GONE);
		}
	}

	private class LoadBalanceSafeAsync extends SafeAsyncTask<Integer> {

		private double currentBalance = 0;
		private double pendingBalance = 0;
		/**
		 * Read once, when onActivityCreated constructs the task, so every amount in call is
		 * converted into the same currency that onSuccess later prints beside the total.
		 */
		private String currency       = PreferenceUtils.getInstance(getActivity()).getString("default_currency");
		private int rate;

		@Override
		public Integer call() throws Exception {
			ApplicationAccount account = AccountsService.getActiveAccount();
			// The service string is compared with enum constant names, so only STRIPE and
			// PAYPAL_CLASSIC are handled; any other service leaves both sums and rate at 0, and
			// onSuccess still shows a zero total.
			if (account.getService().equals(ServiceType.STRIPE.name())) {
				Balance balance = Balance.retrieve(account.getAccessToken());
				if (balance != null) {
					// Available amounts are converted into the default currency like the pending
					// ones; the displayed balance is currentBalance plus pendingBalance.
					for (Money money : balance.getAvailable()) {
						float exchanged = CurrencyService.exchangeRateTo(getActivity(), currency, money.getCurrency());
						// Each converted entry is truncated to a long before it is added; for
						// example, a rate of 0.9 on 1005 gives 904.5, which adds 904.
						currentBalance += (long) (exchanged * money.getAmount());
					}
					for (Money money : balance.getPending()) {
						String fromCurrency = money.getCurrency();
						long amount = money.getAmount();
						float exchanged = CurrencyService.exchangeRateTo(getActivity(), currency, fromCurrency);
						amount = (long) (exchanged * amount);
						pendingBalance += amount;
					}
					mTransactionService = new TransactionEventService();
					// These counts are taken for the account id with no time range, unlike
					// WeeklyStatsFragment, which passes start and end seconds.
					int totalApproved = mTransactionService.getTotalApproved(account.getId());
					int totalDeclined = mTransactionService.getTotalDeclined(account.getId());
					int totalFailed = mTransactionService.getTotalFailed(account.getId());
					int denom = totalDeclined + totalFailed + totalApproved;
					AppLog.d(TAG, TAG, "totalApproved: " + totalApproved);
					AppLog.d(TAG, TAG, "totalDeclined: " + totalDeclined);
					AppLog.d(TAG, TAG, "totalFailed: " + totalFailed);

					if (denom > 0) {
						// Multiplying before the integer division keeps the percentage from
						// collapsing to 0: 7 approved, 2 declined and 1 failed give denom 10 and
						// 700 / 10 = 70, while 2 approved of 3 gives 200 / 3 = 66 after
						// truncation.
						rate = 100 * totalApproved / denom;
					}
					else {
						rate = 0;
					}

				}
			}
			else if (account.getService().equals(ServiceType.PAYPAL_CLASSIC.name())) {
				// PayPal Classic amounts all go into pendingBalance; onSuccess shows
				// currentBalance plus pendingBalance, so the total comes out the same. No rate is
				// computed here, and onSuccess hides the rate when
				// AccountsService.activeAccountIsPaypal() is true.
				PaypalApiClassic api = Paypal.getApiClassic(AccountsService.getActiveAccountTokens());
				List<BasicAmount> amts = api.retrieveBalance();
				if (amts != null) {
					for (int i = 0; i < amts.size(); i++) {
						// Each value string is parsed to a long by PaypalUtils.ParseAmount before
						// conversion; a null list skips the loop and leaves the total at 0.
						long amount = PaypalUtils.ParseAmount(amts.get(i).getValue());
						float exchanged = CurrencyService.exchangeRateTo(getActivity(), currency, amts.get(i).getCurrencyID());
						exchanged = exchanged * amount;
						pendingBalance += (long) exchanged;
					}
				}
			}
			// onSuccess ignores this value; results reach it through the task's fields instead.
			return 1;
		}

		@Override
		protected void onSuccess(Integer t) throws Exception {
			new AccountsService();
			ApplicationAccount account = AccountsService.getActiveAccount();
			if (mCurrentBalance != null) {
				mCurrentBalance.setText(CurrencyService.formatValueWithCentsWithCurrency(currentBalance + pendingBalance, currency));
				mAccountLabel.setText(getActivity().getString(R.string.txt_account) + ": " + account.getDisplayName()
				                                                                                    .toUpperCase());
				mBalanceCurrency.setText(currency.toUpperCase());

				mAccountLabel.setVisibility(View.VISIBLE);
				mCurrentBalance.setVisibility(View.VISIBLE);
				mBalanceCurrency.setVisibility(View.VISIBLE);
			}
			// The rate view is filled only for non-PayPal accounts, using the rate left by call,
			// which is 0 when no events exist.
			if (AccountsService.activeAccountIsPaypal()) {
				mApprovalRate.setVisibility(View.GONE);
			}
			else {
				mApprovalRate.setVisibility(View.VISIBLE);
				mApprovalRate.setText(getActivity().getString(R.string.txt_approval_rate) + ": " + String.valueOf(rate) + "%");
			}
			mProgressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			// The balance view is reused for a fallback message and the progress bar is hidden, so
			// a failure still ends the loading state.
			mCurrentBalance.setText("not available");
			mCurrentBalance.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mApprovalRate.setVisibility(View.GONE);
			AppLog.e(TAG, "LoadBalanceAsync.doInBackground", e.getMessage());
			// Of the calls in call, only Balance.retrieve comes from the Stripe library that
			// defines this exception, so the toast tells the user to reconnect the Stripe account.
			if (e instanceof AuthenticationException) {
				Toast.makeText(getActivity(),
						"Your Stripe Connection has expired. Please remove and add your account again",
						Toast.LENGTH_LONG).show();
			}


		}
	}
}
