/*
 * Shows an approval-rate percentage for the last week and a chargeback percentage. onCreateView
 * binds the two text views and then starts LoadRatesSafeAsync. Its call method counts approved,
 * declined and failed transaction events in a date range given in seconds and derives approvalRate
 * from them. onSuccess writes both rate fields as whole percentages.
 */
package co.obvolio.ui.fragment.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.utils.DateUtils;

import java.util.Date;

public class WeeklyStatsFragment extends Fragment
{
	private TextView mApprovalRate;
	private TextView mChargebackRate;

	public WeeklyStatsFragment()
	{
	}

	public static WeeklyStatsFragment newInstance()
	{
		WeeklyStatsFragment fragment = new WeeklyStatsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_weekly_stats, container, false);
		mApprovalRate = (TextView) v.findViewById(R.id.txtApprovalRate);
		mChargebackRate = (TextView) v.findViewById(R.id.txtChargebackRate);
		// The task starts only after both views are found, because onSuccess writes to them
		// directly without null checks.
		new LoadRatesSafeAsync().execute();
		return v;
	}

	private class LoadRatesSafeAsync extends SafeAsyncTask<Void>
	{
		private int approvalRate    = 0;
		private int chargebackRate = 0;

		@Override
		public Void call() throws Exception
		{
			// The range runs from the start of the day that DateUtils.getDayInPast(7) returns to
			// the end of today; each bound is divided by 1000 to turn milliseconds into seconds.
			Date beginOfDay = DateUtils.getStartOfTheDay(DateUtils.getDayInPast(7));
			Date endOfDay = DateUtils.getEndOfTheDay(new Date());
			TransactionEventService transactionService = new TransactionEventService();
			int totalApproved = transactionService.getTotalApproved(beginOfDay.getTime() / 1000, endOfDay.getTime() / 1000);
			int totalDeclined = transactionService.getTotalDeclined(beginOfDay.getTime() / 1000, endOfDay.getTime() / 1000);
			int totalFailed = transactionService.getTotalFailed(beginOfDay.getTime() / 1000, endOfDay.getTime() / 1000);
			int denom = totalDeclined + totalFailed + totalApproved;
			// With no events the rate keeps its initial 0 rather than dividing by zero; otherwise,
			// for example, 9 approved out of 12 gives 900 / 12 = 75.
			if (denom > 0)
				approvalRate = 100 * totalApproved / denom;
			return null;
		}

		@Override
		protected void onSuccess(Void t) throws Exception
		{
			mApprovalRate.setText(approvalRate + "%");
			mChargebackRate.setText(chargebackRate + "%");
		}

		@Override
		protected void onException(Exception e) throws RuntimeException
		{
			// Errors go to SafeAsyncTask's own handling, and neither view is updated on this path.
			super.onException(e);
		}
	}

}
