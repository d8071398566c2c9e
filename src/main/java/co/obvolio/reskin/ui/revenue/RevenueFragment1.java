/*
 * Shows two revenue charts, the top one for the last 24 hours and the bottom one for the past 7
 * days, both fed by one reused RevenueAsyncTask. On resume or pull-to-refresh, loadData sets the
 * token, account id, currency and graph id "24hours" on the task and runs it. The result callbacks
 * fill the top chart, then switch the graph id to "7days" and run the task again, so the two
 * requests are chained and the firstRequest flag tells which chart a response belongs to. View
 * changes from the callbacks are posted through runOnUiThread. When a response says the data is
 * not fetched, the normal swipe container is swapped for a backfill one whose message can open the
 * Intercom composer.
 */
package co.obvolio.reskin.ui.revenue;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.api.model.ControlRevenueView;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.api.net.response.RevenueResponse;
import co.obvolio.async.RevenueAsyncTask;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.reskin.ui.views.ChartView;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.views.CustomURLSpan;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.widget.IconTextView;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as both the revenue task's listener and the refresh listener for both swipe containers.
 */
public class RevenueFragment1 extends Fragment implements
        RevenueAsyncTask.RevenueListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Passed as the first argument of every AppLog.d call here.
     */
    private static String TAG = "RevenueFragment1";

    // layouts
    View mRootView;
    Activity mActivity;

    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Shown in place of mSwipeRefresh when the data is not fetched; showBackfillMessage and
     * hideBackfillMessage keep exactly one of the two visible.
     */
    private SwipeRefreshLayout mSwipeRefreshBackfill;

    // revenue
    ChartView chartTop;
    ChartView chartBottom;
    TextView txtAmountTop;
    IconTextView txtCustomersTop;
    IconTextView txtChargesTop;
    TextView txtAmountBottom;
    IconTextView txtCustomersBottom;
    IconTextView txtChargesBottom;
    TextView titleBottom;
    /**
     * Created on the first loadData and reused for both graph ids and for every later reload.
     */
    private RevenueAsyncTask mRevenueAsync;
    List<Integer> values;
    View revenueContainer;
    TextView backfillMessage;
    ProgressBar progressBarTop;
    ProgressBar progressBarBottom;
    /**
     * Read from preferences in each loadData, falling back to "USD" when empty; used by the charts
     * and by getAmountString.
     */
    String currency;
    TextView textNoDataTop;
    TextView textNoDataBottom;

    // true while the 24-hour request is pending, false while the 7-day one is
    private boolean firstRequest = true;

    public static RevenueFragment1 newInstance() {
        RevenueFragment1 fragment = new RevenueFragment1();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        // attachToRoot is false because the fragment's view is attached by the fragment manager,
        // not here.
        mRootView = inflater.inflate(R.layout.fragment_revenue_1, container, false);

        mSwipeRefresh = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_container);
        mSwipeRefreshBackfill = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_containerBackfill);

        chartTop = (ChartView) mRootView.findViewById(R.id.chartTop);
        chartBottom = (ChartView) mRootView.findViewById(R.id.chartBottom);
        revenueContainer = mRootView.findViewById(R.id.revenueContainer);
        backfillMessage = (TextView) mRootView.findViewById(R.id.backfillMessage);

        progressBarTop = (ProgressBar) mRootView.findViewById(R.id.progressTop);
        progressBarBottom = (ProgressBar) mRootView.findViewById(R.id.progressBottom);
        textNoDataTop = (TextView) mRootView.findViewById(R.id.textNoDataTop);
        textNoDataBottom = (TextView) mRootView.findViewById(R.id.textNoDataBottom);

        txtChargesTop = (IconTextView) mRootView.findViewById(R.id.txtChargesTop);
        txtCustomersTop = (IconTextView) mRootView.findViewById(R.id.txtCustomersTop);
        txtAmountTop = (TextView) mRootView.findViewById(R.id.txtAmountTop);

        txtChargesBottom = (IconTextView) mRootView.findViewById(R.id.txtChargesBottom);
        txtCustomersBottom = (IconTextView) mRootView.findViewById(R.id.txtCustomersBottom);
        txtAmountBottom = (TextView) mRootView.findViewById(R.id.txtAmountBottom);
        titleBottom = (TextView) mRootView.findViewById(R.id.titleBottom);

        // Both containers get this fragment as listener, so pulling either one goes through
        // onRefresh and reloads both charts.
        mSwipeRefresh.setOnRefreshListener(this);
        UIUtils.styleSwipeRefresh(mSwipeRefresh, false);
        mSwipeRefreshBackfill.setOnRefreshListener(this);
        UIUtils.styleSwipeRefresh(mSwipeRefreshBackfill, false);

        // Email addresses in the backfill text become links in the light blue colour, and
        // clickifyTextView is given a command that opens the Intercom message composer.
        backfillMessage.setLinkTextColor(getResources().getColor(R.color.control_light_blue));
        Linkify.addLinks(backfillMessage, Linkify.EMAIL_ADDRESSES);

        CustomURLSpan.clickifyTextView(backfillMessage, new CustomURLSpan.Command() {
            @Override
            public void execute() {
                Intercom.client().displayMessageComposer();
            }
        });

        values = new ArrayList<>();

        // Each chart's touch callback resets the other chart, so touching one clears the other's
        // state.
        chartTop.setChartViewListener(new ChartView.ChartViewListener() {
            @Override
            public void onTouchTrigged() {
                chartBottom.reset();
            }
        });

        chartBottom.setChartViewListener(new ChartView.ChartViewListener() {
            @Override
            public void onTouchTrigged() {
                chartTop.reset();
            }
        });

        // Returns false so the touch is not consumed; only ACTION_DOWN resets both charts.
        revenueContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppLog.d(TAG, "onTouch", "revenueContainer");
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    AppLog.d(TAG, "onTouch", "ACTION_DOWN");
                    chartTop.reset();
                    chartBottom.reset();
                }
                return false;
            }
        });

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset so the chain always starts with the 24-hour request for the top chart.
        firstRequest = true;
        loadData();
    }

    private void loadData() {
        AppLog.d(TAG, "setupCheckStatusAsync", "started");

        // The stored login token is what gets passed to setmAccountId; the active account's id
        // goes to setProviderAccountId.
        String cookie = PreferenceUtils.getInstance(mActivity).getString("pref_user_logged_token");
        currency = PreferenceUtils.getInstance(getActivity()).getString("default_currency");
        if (currency.isEmpty()) currency = "USD";
        chartTop.setCurrency(currency);
        chartBottom.setCurrency(currency);

        ApplicationAccount acc = AccountsService.getActiveAccount();
        AppLog.d(TAG, "setupCheckStatusAsync", "getAccountId: " + acc.getAccountId());

        // Only created once, but listener and parameters are set again on every load, and the
        // graph id goes back to "24hours".
        if (mRevenueAsync == null) mRevenueAsync = new RevenueAsyncTask(mActivity);

        mRevenueAsync.setmListener(this);
        mRevenueAsync.setmAccountId(cookie);
        mRevenueAsync.setProviderAccountId(acc.getAccountId());
        mRevenueAsync.setGraphId("24hours");
        mRevenueAsync.setCurrency(currency);

        // Both progress bars show from the start; the bottom one stays until the 7-day response
        // arrives or fails.
        progressBarTop.setVisibility(View.VISIBLE);
        progressBarBottom.setVisibility(View.VISIBLE);
        textNoDataTop.setVisibility(View.GONE);
        textNoDataBottom.setVisibility(View.GONE);

        // Only the 24-hour request starts here; the 7-day one is started from the callbacks.
        mRevenueAsync.execute();
    }

    @Override
    public void onRevenueSuccess(RevenueResponse controlResponse) {
        // A status other than "success", or a null view, marks the pending chart as having no
        // data, like a failure, and a 24-hour one still starts the 7-day request.
        if (controlResponse.getStatus().equals("success")) {

            // A null view goes to showNoData, the same as a non-success status.
            final ControlRevenueView revenueView = controlResponse.getView();

            if (revenueView != null) {

                // A view that is not fetched shows the backfill message instead of any chart data.
                if (revenueView.getFetched()) {

                    String[] labels = revenueView.getLabels();
                    Integer[] values = revenueView.getValues();

                    // The response arrays are copied into ArrayLists because ChartView.setData
                    // takes lists.
                    final ArrayList<Integer> valuesList = new ArrayList<>(Arrays.asList(values));
                    final ArrayList<String> labelsList = new ArrayList<>(Arrays.asList(labels));

                    AppLog.d(TAG, "onRevenueSuccess", "getTotal: " + revenueView.getTotal());
                    AppLog.d(TAG, "onRevenueSuccess", "labels: " + Arrays.toString(labels));
                    AppLog.d(TAG, "onRevenueSuccess", "values: " + valuesList.toString());

                    // True means this response is the 24-hour one and belongs to the top chart.
                    if (firstRequest) {
                        AppLog.d(TAG, "onRevenueSuccess", "firstRequest");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBackfillMessage();
                                chartTop.setData(valuesList, labelsList, ChartView.Type.COLUMN);
                                progressBarTop.setVisibility(View.GONE);
                                txtChargesTop.setText(getChargesString(revenueView.getCharges()));
                                txtCustomersTop.setText(getCustomersString(revenueView.getCustomers()));
                                txtAmountTop.setText(getAmountString(revenueView.getTotal()));

                                txtChargesTop.setVisibility(View.VISIBLE);
                                txtCustomersTop.setVisibility(View.VISIBLE);
                                txtAmountTop.setVisibility(View.VISIBLE);
                            }
                        });
                        // Graph id and flag change before the second execute, so its response is
                        // read as the 7-day one.
                        mRevenueAsync.setGraphId("7days");
                        firstRequest = false;
                        mRevenueAsync.execute();
                    } else {
                        AppLog.d(TAG, "onRevenueSuccess", "secondRequest");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBackfillMessage();
                                chartBottom.setData(valuesList, labelsList, ChartView.Type.COLUMN);
                                progressBarBottom.setVisibility(View.GONE);
                                textNoDataBottom.setVisibility(View.GONE);
                                txtChargesBottom.setText(getChargesString(revenueView.getCharges()));
                                txtCustomersBottom.setText(getCustomersString(revenueView.getCustomers()));
                                txtAmountBottom.setText(getAmountString(revenueView.getTotal()));
                                mSwipeRefresh.setRefreshing(false);
                                mSwipeRefreshBackfill.setRefreshing(false);

                                txtChargesBottom.setVisibility(View.VISIBLE);
                                txtCustomersBottom.setVisibility(View.VISIBLE);
                                txtAmountBottom.setVisibility(View.VISIBLE);

                                // The total is divided by 7 and truncated, e.g. total "100" gives
                                // 100 / 7 = 14.28, shown as getAmountString("14"); a total that
                                // does not parse as an int counts as 0.
                                int weeklyAverage = (int) ((float)getIntegerValue(revenueView.getTotal()) / 7.0);
                                titleBottom.setText("PAST 7 DAYS Avg / Day: " + getAmountString(String.valueOf(weeklyAverage)));
                            }
                        });
                        // Set back so the next response, or next load, is treated as a top-chart
                        // one again.
                        firstRequest = true;
                    }

                } else {
                    // No further request starts here and firstRequest is left as it was, so a
                    // not-fetched 24-hour response ends the chain.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBackfillMessage();
                            mSwipeRefresh.setRefreshing(false);
                            mSwipeRefreshBackfill.setRefreshing(false);
                        }
                    });
                }
            } else {
                showNoData();
            }
        } else {
            showNoData();
        }
    }

    /**
     * Marks whichever chart is pending as having no data and, if it was the top one, still starts
     * the 7-day request.
     */
    private void showNoData() {
        // Captured before the flag changes below, so the posted runnable still updates the chart
        // this response was for.
        final boolean top = firstRequest;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSwipeRefresh.setRefreshing(false);
                mSwipeRefreshBackfill.setRefreshing(false);
                if (top) {
                    progressBarTop.setVisibility(View.GONE);
                    textNoDataTop.setVisibility(View.VISIBLE);
                } else {
                    progressBarBottom.setVisibility(View.GONE);
                    textNoDataBottom.setVisibility(View.VISIBLE);
                }
            }
        });
        // Top chart done: chain on to the 7-day request. Bottom chart done: reset the flag for the
        // next load.
        if (top) {
            mRevenueAsync.setGraphId("7days");
            firstRequest = false;
            mRevenueAsync.execute();
        } else {
            firstRequest = true;
        }
    }

    private void showBackfillMessage() {
        mSwipeRefresh.setVisibility(View.GONE);
        mSwipeRefreshBackfill.setVisibility(View.VISIBLE);
    }

    private void hideBackfillMessage() {
        mSwipeRefresh.setVisibility(View.VISIBLE);
        mSwipeRefreshBackfill.setVisibility(View.GONE);
    }

    /**
     * Shows the error as a toast, leaves the backfill view, and marks the pending chart as empty
     * by hiding its progress bar and figures. A failed 24-hour request still chains to the 7-day
     * one. After a 7-day failure firstRequest stays false until onResume or onRefresh sets it
     * again.
     */
    @Override
    public void onRevenueFailed(final ErrorResponse e) {
        AppLog.d(TAG, "onRevenueFailed", "ERROR:" + e.getDescription());
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideBackfillMessage();
                Toast.makeText(mActivity, e.getDescription(), Toast.LENGTH_LONG).show();
                mSwipeRefresh.setRefreshing(false);
                mSwipeRefreshBackfill.setRefreshing(false);
                if (firstRequest) {
                    progressBarTop.setVisibility(View.GONE);
                    textNoDataTop.setVisibility(View.VISIBLE);

                    txtChargesTop.setVisibility(View.INVISIBLE);
                    txtCustomersTop.setVisibility(View.INVISIBLE);
                    txtAmountTop.setVisibility(View.INVISIBLE);
                } else {
                    progressBarBottom.setVisibility(View.GONE);
                    textNoDataBottom.setVisibility(View.VISIBLE);
                    txtChargesBottom.setVisibility(View.INVISIBLE);
                    txtCustomersBottom.setVisibility(View.INVISIBLE);
                    txtAmountBottom.setVisibility(View.INVISIBLE);

                    // Drops the average from the title, since there is no total to compute it
                    // from.
                    titleBottom.setText("PAST 7 DAYS");
                }
            }
        });
        if (firstRequest) {
            mRevenueAsync.setGraphId("7days");
            firstRequest = false;
            mRevenueAsync.execute();
        }
    }

    /**
     * Appends the singular or plural customer label, e.g. "1" gives "1 " plus txt_divider_customer
     * and "3" the plural; a string that does not parse counts as 0, so it gets the plural label
     * and is shown unchanged.
     */
    private String getCustomersString(String customers) {
        String string = "";
        int count = 0;
        try {
            count =  Integer.parseInt(customers);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (count == 1) {
            string = string + customers + " " + mActivity.getResources().getString(R.string.txt_divider_customer);
        } else {
            string = string + customers + " " + mActivity.getResources().getString(R.string.txt_divider_customers);
        }
        return string;
    }

    /**
     * Same rule as getCustomersString, with the charge labels: only a count of exactly 1 takes the
     * singular.
     */
    private String getChargesString(String charges) {
        String string = "";
        int count = 0;
        try {
            count =  Integer.parseInt(charges);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (count == 1) {
            string = string + charges + " " + mActivity.getResources().getString(R.string.txt_divider_charge);
        } else {
            string = string + charges + " " + mActivity.getResources().getString(R.string.txt_divider_charges);
        }
        return string;
    }

    /**
     * "n/a", in any letter case, is returned as it is. Any other value is parsed to an int, with 0
     * used when parsing fails, and formatted with the current currency.
     */
    private String getAmountString(String amount) {
        String string = "";
        int number = 0;
        try {
            number =  Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (!amount.equalsIgnoreCase("n/a")) {
            string = CurrencyService.formatValueWithCentsWithCurrency(number, currency);
        } else {
            string = amount;
        }
        return string;
    }

    /**
     * Returns 0 when the string is not a valid int, so the weekly average falls back to 0.
     */
    private int getIntegerValue(String value) {
        int number = 0;
        try {
            number =  Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return number;
    }

    /**
     * Resets the flag first, so a refresh that starts in the middle of a chain still begins again
     * with the top chart.
     */
    @Override
    public void onRefresh() {
        firstRequest = true;
        loadData();
    }
}
