/*
 * Shows two revenue charts for the active account: a weekly column chart on top and a cumulative
 * line chart below, each with charge, customer and amount totals. loadData sets up one
 * RevenueAsyncTask for the "3months" graph and runs it. The listener callbacks use firstRequest to
 * send each response to the top or bottom panel. After a top response that succeeds, is empty or
 * fails, they switch the task to "cumulative" and run it again. A response whose view is not
 * fetched shows the backfill message instead. Swipe-to-refresh and onResume restart the chain from
 * the top panel.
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

public class RevenueFragment4 extends Fragment implements RevenueAsyncTask.RevenueListener, SwipeRefreshLayout.OnRefreshListener {

    private static String TAG = "RevenueFragment4";

    Activity mActivity;
    View mRootView;
    ProgressBar progressBarTop, progressBarBottom;
    TextView titleTop, titleBottom;
    TextView textNoDataTop, textNoDataBottom;
    /**
     * A single task object is reused for both graph requests and for every later load; only its
     * settings change between runs.
     */
    private RevenueAsyncTask mRevenueAsync;
    ChartView chartTop;
    ChartView chartBottom;
    List<Integer> values;
    View revenueContainer;
    /**
     * True while the next response belongs to the top ("3months") panel and false while the
     * cumulative request is pending. The bottom success and no-data paths set it back to true, and
     * onRefresh and onResume reset it before a new load.
     */
    private boolean firstRequest = true;
    /**
     * One container holds the charts and the other holds the backfill message. showBackfillMessage
     * and hideBackfillMessage keep just one of them visible, and both containers report pulls to
     * onRefresh.
     */
    private SwipeRefreshLayout mSwipeRefresh, mSwipeRefreshBackfill;
    TextView backfillMessage;
    /**
     * Once created, newInstance keeps returning this same object, so its fields, including
     * firstRequest and the task, carry over between uses.
     */
    private static RevenueFragment4 fragment;
    IconTextView txtChargesTop;
    IconTextView txtCustomersTop;
    TextView txtAmountTop;
    IconTextView txtChargesBottom;
    IconTextView txtCustomersBottom;
    TextView txtAmountBottom;
    /**
     * Currency code applied to both charts and to getAmountString. loadData sets it before any
     * response can arrive.
     */
    String currency;

    /**
     * Creates the fragment on the first call and returns the cached instance afterwards.
     */
    public static RevenueFragment4 newInstance() {
        if (fragment == null) {
            fragment = new RevenueFragment4();
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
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
        titleTop = (TextView) mRootView.findViewById(R.id.titleTop);
        titleBottom = (TextView) mRootView.findViewById(R.id.titleBottom);
        titleTop.setText(getResources().getString(R.string.weekly_revenue));
        titleBottom.setText(getResources().getString(R.string.cumulative));

        txtChargesTop = (IconTextView) mRootView.findViewById(R.id.txtChargesTop);
        txtCustomersTop = (IconTextView) mRootView.findViewById(R.id.txtCustomersTop);
        txtAmountTop = (TextView) mRootView.findViewById(R.id.txtAmountTop);

        txtChargesBottom = (IconTextView) mRootView.findViewById(R.id.txtChargesBottom);
        txtCustomersBottom = (IconTextView) mRootView.findViewById(R.id.txtCustomersBottom);
        txtAmountBottom = (TextView) mRootView.findViewById(R.id.txtAmountBottom);

        //setting SwipeRefresh
        mSwipeRefresh.setOnRefreshListener(this);
        UIUtils.styleSwipeRefresh(mSwipeRefresh, false);
        // Pulling on the backfill container also retries the full two-step load, because both
        // containers share the same refresh listener.
        mSwipeRefreshBackfill.setOnRefreshListener(this);
        UIUtils.styleSwipeRefresh(mSwipeRefreshBackfill, false);
        backfillMessage.setLinkTextColor(getResources().getColor(R.color.control_light_blue));
        // Email addresses in the backfill text become links. clickifyTextView is also given a
        // command that opens the Intercom message composer.
        Linkify.addLinks(backfillMessage, Linkify.EMAIL_ADDRESSES);
        CustomURLSpan.clickifyTextView(backfillMessage, new CustomURLSpan.Command() {
            @Override
            public void execute() {
                Intercom.client().displayMessageComposer();
            }
        });

        values = new ArrayList<>();

        // A touch on either chart resets the other chart, so the two charts do not show touch
        // results at the same time.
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

        revenueContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppLog.d(TAG, "onTouch", "revenueContainer");
                // A press that starts anywhere in the container resets both charts. Returning
                // false lets the container's normal touch handling go on.
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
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

        // An empty values list starts a fresh load from the top panel. Otherwise the charts are
        // only redrawn with the data they already hold.
        if(values.size() == 0) {
            firstRequest = true;
            loadData();
        } else {
            chartTop.invalidate();
            chartBottom.invalidate();
        }
    }

    private void loadData() {
        AppLog.d(TAG, "setupCheckStatusAsync", "started");
        String cookie = PreferenceUtils.getInstance(mActivity).getString("pref_user_logged_token");

        currency = PreferenceUtils.getInstance(getActivity()).getString("default_currency");
        // An empty stored currency falls back to USD, and that code is then used for both charts
        // and for the amount text.
        if (currency.isEmpty())
            currency = "USD";

        chartTop.setCurrency(currency);
        chartBottom.setCurrency(currency);

        ApplicationAccount acc = AccountsService.getActiveAccount();
        AppLog.d(TAG, "setupCheckStatusAsync", "getAccountId: " + acc.getAccountId());
        if (mRevenueAsync == null) {
            mRevenueAsync = new RevenueAsyncTask(mActivity);
        }
        mRevenueAsync.setmListener(this);
        // The stored login token is passed as the task's account id, and the active account's id
        // is passed as the provider account id.
        mRevenueAsync.setmAccountId(cookie);
        mRevenueAsync.setProviderAccountId(acc.getAccountId());
        // Every load starts with the "3months" graph, which the callbacks treat as the top panel
        // because firstRequest is true at this point.
        mRevenueAsync.setGraphId("3months");
        mRevenueAsync.setCurrency(currency);

        // Both panels show progress and hide their no-data text up front, since the chained
        // cumulative request gets no setup of its own.
        progressBarTop.setVisibility(View.VISIBLE);
        progressBarBottom.setVisibility(View.VISIBLE);
        textNoDataTop.setVisibility(View.GONE);
        textNoDataBottom.setVisibility(View.GONE);
        mRevenueAsync.execute();
    }

    @Override
    public void onRevenueSuccess(RevenueResponse controlResponse) {
        AppLog.d(TAG, "onRevenueSuccess", "started");

        if (controlResponse.getStatus().equals("success")) {
            final ControlRevenueView revenueView = controlResponse.getView();
            if (revenueView != null) {
                if (revenueView.getFetched()) {
                    String[] labels = revenueView.getLabels();
                    // This local list shadows the values field, so the field is not changed here.
                    // The arrays are copied into new lists before the posted runnable hands them
                    // to the chart.
                    Integer[] values = revenueView.getValues();

                    final ArrayList<Integer> valuesList = new ArrayList<Integer>(Arrays.asList(values));
                    final ArrayList<String> labelsList = new ArrayList<String>(Arrays.asList(labels));

                    AppLog.d(TAG, "onRevenueSuccess", "getTotal: " + revenueView.getTotal());
                    AppLog.d(TAG, "onRevenueSuccess", "labels: " + Arrays.toString(labels));
                    AppLog.d(TAG, "onRevenueSuccess", "values: " + valuesList.toString());

                    // Top panel: fills the column chart, then switches the task to "cumulative"
                    // and runs it at once. The bottom request can start while the top UI update is
                    // still queued. The refresh spinners stay on until the bottom panel finishes.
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

                        mRevenueAsync.setGraphId("cumulative");
                        firstRequest = false;
                        mRevenueAsync.execute();
                    } else {

                        // Bottom panel: fills the line chart, stops both refresh spinners, and
                        // sets firstRequest back to true so the next response starts at the top
                        // again.
                        AppLog.d(TAG, "onRevenueSuccess", "secondRequest");

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBackfillMessage();
                                chartBottom.setData(valuesList, labelsList, ChartView.Type.LINE);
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

                            }
                        });

                        firstRequest = true;

                    }

                } else {
                    // Unfetched data: the backfill container replaces the charts and the chain
                    // stops here. No cumulative request is made, and firstRequest is left as it
                    // was.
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
     * Marks the current panel as empty and, for the top panel, goes on to the cumulative request.
     * firstRequest is copied into top before posting, because the code after the post changes it
     * and the runnable may run later. Without the copy, the top panel's no-data text could appear
     * on the bottom panel.
     */
    private void showNoData() {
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
        if (top) {
            mRevenueAsync.setGraphId("cumulative");
            firstRequest = false;
            mRevenueAsync.execute();
        } else {
            firstRequest = true;
        }
    }

    /**
     * Hides the chart container and shows the backfill container; hideBackfillMessage does the
     * reverse. Both change view visibility, so they must run on the main thread.
     */
    private void showBackfillMessage(){
        mSwipeRefresh.setVisibility(View.GONE);
        mSwipeRefreshBackfill.setVisibility(View.VISIBLE);
    }

    private void hideBackfillMessage(){
        mSwipeRefresh.setVisibility(View.VISIBLE);
        mSwipeRefreshBackfill.setVisibility(View.GONE);
    }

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
                }
            }
        });

        if (firstRequest) {
            mRevenueAsync.setGraphId("cumulative");
            firstRequest = false;
            mRevenueAsync.execute();
        }

    }

    /**
     * Adds the singular or plural customer label after the raw text. The text is parsed only to
     * pick the label: "1" gives the singular and "3" the plural. Unparsable text such as "n/a"
     * leaves count at 0, so it gets the plural label while the original text is still shown.
     */
    private String getCustomersString(String customers){
        String string = "";

        int count = 0;
        try {
            count = Integer.parseInt(customers);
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
     * Uses the same rule with the charge labels: "1" picks the singular label, while "0", "12" or
     * unparsable text pick the plural.
     */
    private String getChargesString(String charges){
        String string = "";

        int count = 0;
        try {
            count = Integer.parseInt(charges);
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
     * Formats the amount in the current currency through CurrencyService, unless it equals "n/a"
     * in any case, which is returned unchanged. Other text that fails to parse is formatted as 0.
     * For example, "abc" becomes a formatted zero, and "1500" is passed on as 1500.
     */
    private String getAmountString(String amount){

        int number = 0;
        try {
            number = Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (!amount.equalsIgnoreCase("n/a")) {
            String string = CurrencyService.formatValueWithCentsWithCurrency(number, currency);
            amount = string;
        }

        return amount;
    }

    @Override
    public void onRefresh() {
        firstRequest = true;
        loadData();
    }
}
