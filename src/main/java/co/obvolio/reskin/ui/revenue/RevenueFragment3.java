/*
 * Loads two revenue column charts in sequence, a quarterly one at the top and a monthly one below,
 * through a single reused RevenueAsyncTask. loadData starts the quarterly request, and the
 * success, no-data and failure paths read firstRequest to decide which half of the screen a
 * response belongs to. After a quarterly response they switch the task to "monthly", clear
 * firstRequest and execute it again, so the monthly request always follows the quarterly one.
 * Widget changes are posted with runOnUiThread. A response marked as not fetched swaps the chart
 * area for a backfill message whose links open the Intercom message composer.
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
 * Listens both for revenue task callbacks and for pull-to-refresh on either swipe container.
 */
public class RevenueFragment3 extends Fragment implements RevenueAsyncTask.RevenueListener, SwipeRefreshLayout.OnRefreshListener {

    private static String TAG = "RevenueFragment3";
    private SwipeRefreshLayout mSwipeRefresh;
    private SwipeRefreshLayout mSwipeRefreshBackfill;
    private RevenueAsyncTask mRevenueAsync;
    /**
     * Cached by newInstance, so every call after the first returns the same fragment object.
     */
    private static RevenueFragment3 fragment;
    Activity mActivity;
    ChartView chartTop;
    ChartView chartBottom;
    ProgressBar progressBarTop;
    ProgressBar progressBarBottom;
    TextView titleTop;
    TextView titleBottom;
    TextView textNoDataTop;
    TextView textNoDataBottom;
    TextView backfillMessage;
    IconTextView txtChargesTop;
    IconTextView txtCustomersTop;
    TextView txtAmountTop;
    IconTextView txtChargesBottom;
    IconTextView txtCustomersBottom;
    TextView txtAmountBottom;
    View mRootView;
    /**
     * True while the quarterly (top) request is pending and false while the monthly (bottom) one
     * is pending; the callbacks route their widget updates by it.
     */
    private boolean firstRequest = true;
    List<Integer> values;

    View revenueContainer;

    String currency;

    public RevenueFragment3() {
    }

    /**
     * Creates the fragment only on the first call; later calls hand back the cached instance from
     * the static field.
     */
    public static RevenueFragment3 newInstance() {
        if (fragment == null) {
            fragment = new RevenueFragment3();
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
        // The top chart always holds the quarterly data and the bottom chart the monthly data,
        // matching the graph ids set in loadData and the callbacks.
        titleTop.setText(getResources().getString(R.string.quarterly));
        titleBottom.setText(getResources().getString(R.string.monthly_revenue));

        txtChargesTop = (IconTextView) mRootView.findViewById(R.id.txtChargesTop);
        txtCustomersTop = (IconTextView) mRootView.findViewById(R.id.txtCustomersTop);
        txtAmountTop = (TextView) mRootView.findViewById(R.id.txtAmountTop);
        txtChargesBottom = (IconTextView) mRootView.findViewById(R.id.txtChargesBottom);
        txtCustomersBottom = (IconTextView) mRootView.findViewById(R.id.txtCustomersBottom);
        txtAmountBottom = (TextView) mRootView.findViewById(R.id.txtAmountBottom);

        // Both containers route pulls to onRefresh, so refreshing from the chart view or from the
        // backfill view restarts the quarterly-then-monthly sequence.
        mSwipeRefresh.setOnRefreshListener(this);
        UIUtils.styleSwipeRefresh(mSwipeRefresh, false);

        mSwipeRefreshBackfill.setOnRefreshListener(this);
        UIUtils.styleSwipeRefresh(mSwipeRefreshBackfill, false);

        backfillMessage.setLinkTextColor(getResources().getColor(R.color.control_light_blue));
        // Email addresses in the backfill text become links, and clickifyTextView is given a
        // command that opens the Intercom message composer.
        Linkify.addLinks(backfillMessage, Linkify.EMAIL_ADDRESSES);
        CustomURLSpan.clickifyTextView(backfillMessage, new CustomURLSpan.Command() {
            @Override
            public void execute() {
                Intercom.client().displayMessageComposer();
            }
        });

        //Initializing arrays
        values = new ArrayList<>();

        // Touching either chart resets the other one.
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

        // A down event anywhere on the container resets both charts. Returning false leaves the
        // event unconsumed, so the touched views still handle it.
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
        // Each resume with an empty list restarts the request pair from the quarterly chart;
        // otherwise the two charts are only redrawn.
        if (values.size() == 0) {
            firstRequest = true;
            loadData();
        } else {
            chartTop.invalidate();
            chartBottom.invalidate();
        }
    }

    private void loadData() {

        AppLog.d(TAG, "setupCheckStatusAsync", "started");
        // The stored login token is what the task receives through setmAccountId, while the
        // provider account id comes from the active account.
        String cookie = PreferenceUtils.getInstance(mActivity).getString("pref_user_logged_token");
        currency = PreferenceUtils.getInstance(getActivity()).getString("default_currency");
        // A missing preference falls back to "USD". The field also feeds getAmountString, so it
        // must be set before any response arrives.
        if(currency.isEmpty())
            currency = "USD";

        //set currency
        chartTop.setCurrency(currency);
        chartBottom.setCurrency(currency);

        ApplicationAccount acc = AccountsService.getActiveAccount();

        String providerAccountId  = acc.getAccountId();

        AppLog.d(TAG, "setupCheckStatusAsync", "getAccountId: " + acc.getAccountId());

        // The task is built once and reused; each load re-applies the listener, ids and currency
        // and resets the graph id to "quarterly".
        if (mRevenueAsync == null)
            mRevenueAsync = new RevenueAsyncTask(mActivity);

        mRevenueAsync.setmListener(this);
        mRevenueAsync.setmAccountId(cookie);
        mRevenueAsync.setProviderAccountId(providerAccountId);
        mRevenueAsync.setGraphId("quarterly");
        mRevenueAsync.setCurrency(currency);
        // Both halves show progress and hide their no-data labels, because this one call starts
        // the requests for both charts.
        progressBarTop.setVisibility(View.VISIBLE);
        progressBarBottom.setVisibility(View.VISIBLE);
        textNoDataTop.setVisibility(View.GONE);
        textNoDataBottom.setVisibility(View.GONE);
        mRevenueAsync.execute();
    }

    @Override
    public void onRevenueSuccess(RevenueResponse controlResponse) {

        AppLog.d(TAG, "onRevenueSuccess", "started");

        // Only a response whose status is exactly "success" is handled; any other status, or a
        // null view, marks the pending chart as having no data, like a failure, and a quarterly
        // one still chains the monthly request.
        if (controlResponse.getStatus().equals("success")) {

            final ControlRevenueView revenueView = controlResponse.getView();

            if (revenueView != null) {

                // A fetched flag of false means the data is not ready yet. The backfill message is
                // shown instead, with no monthly request chained and firstRequest left unchanged.
                if(revenueView.getFetched()) {

                    String[] labels = revenueView.getLabels();
                    Integer[] values = revenueView.getValues();

                    // Each array is copied into a new ArrayList, and the chart receives these
                    // lists.
                    ArrayList<Integer> valuesList = new ArrayList<>(Arrays.asList(values));
                    final ArrayList<String> labelsList = new ArrayList<>(Arrays.asList(labels));

                    AppLog.d(TAG, "onRevenueSuccess", "getTotal: " + revenueView.getTotal());
                    AppLog.d(TAG, "onRevenueSuccess", "labels: " + Arrays.toString(labels));
                    AppLog.d(TAG, "onRevenueSuccess", "values: " + valuesList.toString());

                    // True means this is the quarterly response, so the top widgets are filled and
                    // the monthly request is chained.
                    if(firstRequest) {

                        AppLog.d(TAG, "onRevenueSuccess", "firstRequest");
                        final ArrayList<Integer> valuesList1 = valuesList;
                        // Only the widget updates are posted. The graph id change, the flag flip
                        // and the next execute run right away on the callback's thread, so the
                        // runnable works from its final local copies.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBackfillMessage();
                                chartTop.setData(valuesList1, labelsList, ChartView.Type.COLUMN);
                                progressBarTop.setVisibility(View.GONE);
                                txtChargesTop.setText(getChargesString(revenueView.getCharges()));
                                txtCustomersTop.setText(getCustomersString(revenueView.getCustomers()));
                                txtAmountTop.setText(getAmountString(revenueView.getTotal()));
                                txtChargesTop.setVisibility(View.VISIBLE);
                                txtCustomersTop.setVisibility(View.VISIBLE);
                                txtAmountTop.setVisibility(View.VISIBLE);
                            }
                        });
                        // Chains the second request: the same task now asks for monthly data, and
                        // clearing the flag routes its response to the bottom chart.
                        mRevenueAsync.setGraphId("monthly");
                        firstRequest = false;
                        mRevenueAsync.execute();
                    } else {

                        AppLog.d(TAG, "onRevenueSuccess", "secondRequest");

                        final ArrayList<Integer> valuesList1 = valuesList;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBackfillMessage();
                                chartBottom.setData(valuesList1, labelsList, ChartView.Type.COLUMN);
                                progressBarBottom.setVisibility(View.GONE);
                                textNoDataBottom.setVisibility(View.GONE);
                                txtChargesBottom.setText(getChargesString(revenueView.getCharges()));
                                txtCustomersBottom.setText(getCustomersString(revenueView.getCustomers()));
                                txtAmountBottom.setText(getAmountString(revenueView.getTotal()));
                                // The refresh spinners stop only after the monthly response, the
                                // last step of the sequence.
                                mSwipeRefresh.setRefreshing(false);
                                mSwipeRefreshBackfill.setRefreshing(false);
                                txtChargesBottom.setVisibility(View.VISIBLE);
                                txtCustomersBottom.setVisibility(View.VISIBLE);
                                txtAmountBottom.setVisibility(View.VISIBLE);
                            }
                        });
                        // Sets the flag back so a later refresh or resume starts again from the
                        // top chart.
                        firstRequest = true;
                    }
                } else {
                    // Shows the backfill view in place of the charts and stops both refresh
                    // spinners.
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
     * Captures the flag before it changes below, so the posted runnable still targets the chart
     * whose request just ended. For example, after a quarterly "no data", top is true and the top
     * label is shown, even though firstRequest is already false by the time the runnable runs.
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
        // Keeps the sequence going after a quarterly gap by requesting monthly data; after a
        // monthly gap it resets the flag for the next cycle.
        if (top) {
            mRevenueAsync.setGraphId("monthly");
            firstRequest = false;
            mRevenueAsync.execute();
        } else {
            firstRequest = true;
        }
    }

    /**
     * Only one of the two swipe containers is visible at a time; this shows the backfill one.
     */
    private void showBackfillMessage() {
        mSwipeRefresh.setVisibility(View.GONE);
        mSwipeRefreshBackfill.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the chart container again and hides the backfill one.
     */
    private void hideBackfillMessage() {
        mSwipeRefresh.setVisibility(View.VISIBLE);
        mSwipeRefreshBackfill.setVisibility(View.GONE);
    }

    /**
     * Shows the error text in a long toast and stops both spinners. The current half then displays
     * its no-data label and hides its stat texts with INVISIBLE, so the layout keeps their space.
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

                if(firstRequest) {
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

        // A quarterly failure still moves on to the monthly request, so the bottom chart can load
        // even when the top one fails.
        if(firstRequest) {
            mRevenueAsync.setGraphId("monthly");
            firstRequest = false;
            mRevenueAsync.execute();
        }
    }

    /**
     * Picks the singular or plural label from the parsed count but shows the received text as is.
     * For example, "1" gives "1 " plus the singular label, and "3" gives "3 " plus the plural
     * label. Text that is not a number keeps count at 0 and also gets the plural label.
     */
    private String getCustomersString(String customers) {

        String string = "";

        int count = 0;

        try {
            count = Integer.parseInt(customers);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (count == 1) {
            string += customers + " " + mActivity.getResources().getString(R.string.txt_divider_customer);
        } else {
            string += customers + " " + mActivity.getResources().getString(R.string.txt_divider_customers);
        }

        return string;
    }

    /**
     * Works like getCustomersString but with the charge labels. For example, "1" uses the singular
     * label, while "0", "5" or a non-numeric value uses the plural one.
     */
    private String getChargesString(String charges) {

        String string = "";
        int count = 0;

        try {
            count = Integer.parseInt(charges);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (count == 1) {
            string += charges + " " + mActivity.getResources().getString(R.string.txt_divider_charge);
        } else {
            string += charges + " " + mActivity.getResources().getString(R.string.txt_divider_charges);
        }

        return string;
    }

    /**
     * A value of "n/a" in any letter case is returned unchanged. Any other value is parsed and
     * passed with the current currency to CurrencyService.formatValueWithCentsWithCurrency, and
     * text that does not parse is formatted from 0.
     */
    private String getAmountString(String amount) {

        int number = 0;

        try {
            number = Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (!amount.equalsIgnoreCase("n/a")) {
            amount = CurrencyService.formatValueWithCentsWithCurrency(number, currency);
        }
        return amount;
    }

    @Override
    public void onRefresh() {
        firstRequest = true;
        loadData();
    }
}
