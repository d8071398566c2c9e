/*
 * Loads and shows two revenue charts, week-to-date on top and month-to-date below, using one
 * reused RevenueAsyncTask that runs twice in a chain. loadData sets the task up for "weekToDate"
 * and executes it. Each result callback (onRevenueSuccess, showNoData, onRevenueFailed) reads
 * firstRequest to decide which half to fill, and after a week result switches the graph id to
 * "monthToDate" and executes again. firstRequest is the shared state that drives this sequence,
 * reset by onResume, onRefresh and after a month result. View changes from the callbacks are
 * posted through runOnUiThread.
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

public class RevenueFragment2 extends Fragment implements RevenueAsyncTask.RevenueListener, SwipeRefreshLayout.OnRefreshListener {

    Activity mActivity;
    View mRootView;
    private RevenueAsyncTask mRevenueAsync;

    private SwipeRefreshLayout mSwipeRefresh;
    private SwipeRefreshLayout mSwipeRefreshBackfill;
    private static String TAG = "RevenueFragment2";
    /**
     * True while the week-to-date request is outstanding and false while the month-to-date one is;
     * every callback uses it to pick the top or bottom chart and to decide whether to chain the
     * month request.
     */
    private boolean firstRequest = true;
    List<Integer> values;

    ChartView chartTop;
    ChartView chartBottom;

    View revenueContainer;
    TextView backfillMessage;
    ProgressBar progressBarTop;
    ProgressBar progressBarBottom;
    TextView titleTop;
    TextView titleBottom;
    TextView textNoDataTop;
    TextView textNoDataBottom;
    /**
     * Set on each loadData and read later by getAmountString, so amounts are formatted in the
     * currency the request was made with.
     */
    String currency;

    IconTextView txtChargesTop;
    IconTextView txtCustomersTop;
    TextView txtAmountTop;

    IconTextView txtChargesBottom;
    IconTextView txtCustomersBottom;
    TextView txtAmountBottom;


    /**
     * Takes no arguments; all setup happens in onCreateView and loadData.
     */
    public static RevenueFragment2 newInstance() {
        RevenueFragment2 fragment2 = new RevenueFragment2();
        return fragment2;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();

        // attachToRoot is false because the fragment's host attaches the returned view itself.
        mRootView = inflater.inflate(R.layout.fragment_revenue_1, container, false);

        //Initialize your Swipe Refresh layout elements
        mSwipeRefresh = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_container);
        // The backfill container replaces the normal one when the server has not fetched data yet;
        // both get this fragment as refresh listener so a pull works on whichever is visible.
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
        titleTop.setText(getResources().getString(R.string.week_to_date));
        titleBottom.setText(getResources().getString(R.string.month_to_date));

        txtChargesTop      = (IconTextView) mRootView.findViewById(R.id.txtChargesTop);
        txtCustomersTop    = (IconTextView) mRootView.findViewById(R.id.txtCustomersTop);
        txtAmountTop       = (TextView) mRootView.findViewById(R.id.txtAmountTop);

        txtChargesBottom    = (IconTextView) mRootView.findViewById(R.id.txtChargesBottom);
        txtCustomersBottom  = (IconTextView) mRootView.findViewById(R.id.txtCustomersBottom);
        txtAmountBottom     = (TextView) mRootView.findViewById(R.id.txtAmountBottom);

        mSwipeRefresh.setOnRefreshListener(this);
        UIUtils.styleSwipeRefresh(mSwipeRefresh, false);
        mSwipeRefreshBackfill.setOnRefreshListener(this);
        UIUtils.styleSwipeRefresh(mSwipeRefreshBackfill, false);

        backfillMessage.setLinkTextColor(getResources().getColor(R.color.control_light_blue));
        // Email addresses become links first; clickifyTextView then routes a tap to the Intercom
        // message composer instead of the default link action.
        Linkify.addLinks(backfillMessage, Linkify.EMAIL_ADDRESSES);
        CustomURLSpan.clickifyTextView(backfillMessage, new CustomURLSpan.Command(){

            @Override
            public void execute() {
                Intercom.client().displayMessageComposer();
            }
        });

        values = new ArrayList<>();

        // Touching one chart resets the other, so at most one chart shows a touch selection at a
        // time.
        chartTop.setChartViewListener(new ChartView.ChartViewListener(){

            @Override
            public void onTouchTrigged() {
                chartBottom.reset();
            }
        });

        chartBottom.setChartViewListener(new ChartView.ChartViewListener(){

            @Override
            public void onTouchTrigged() {
                chartTop.reset();
            }
        });

        // A touch landing on the container itself clears both charts' selections.
        revenueContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                AppLog.d(TAG, "onTouch", "revenueContainer");

                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {

                    AppLog.d(TAG, "onTouch", "ACTION_DOWN");
                    chartTop.reset();
                    chartBottom.reset();
                }

                // Returning false leaves the event unconsumed, so the container's normal touch
                // handling still runs.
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
        // Forces the chain to start with the week request, even if a previous month request left
        // the flag false.
        firstRequest = true;
        loadData();
    }

    private void loadData() {

        AppLog.d(TAG, "setupCheckStatusAsync", "started");

        // The stored login token is what gets passed through setmAccountId below; the provider
        // account id comes from the active account.
        String cookie = PreferenceUtils.getInstance(mActivity).getString("pref_user_logged_token");

        currency = PreferenceUtils.getInstance(getActivity()).getString("default_currency");
        // An empty stored preference falls back to USD for both charts and the amount text.
        if (currency.isEmpty()) {
            currency = "USD";
        }

        chartTop.setCurrency(currency);
        chartBottom.setCurrency(currency);

        ApplicationAccount acc = AccountsService.getActiveAccount();
        AppLog.d(TAG, "setupCheckStatusAsync", "getAccountId: " + acc.getAccountId());
        // The task is created once and reused for both chained requests and every later refresh;
        // only its listener and parameters are set again.
        if (mRevenueAsync == null) {
            mRevenueAsync = new RevenueAsyncTask(mActivity);
        }

        mRevenueAsync.setmListener(RevenueFragment2.this);
        mRevenueAsync.setmAccountId(cookie);
        mRevenueAsync.setProviderAccountId(acc.getAccountId());
        mRevenueAsync.setGraphId("weekToDate");
        mRevenueAsync.setCurrency(currency);

        // Both spinners show and both no-data labels hide before the request, since the two charts
        // are about to be refilled in sequence.
        progressBarTop.setVisibility(View.VISIBLE);
        progressBarBottom.setVisibility(View.VISIBLE);
        textNoDataTop.setVisibility(View.GONE);
        textNoDataBottom.setVisibility(View.GONE);

        mRevenueAsync.execute();
    }

    @Override
    public void onRevenueSuccess(RevenueResponse controlResponse) {

        AppLog.d(TAG, "onRevenueSuccess", "started");
        // Anything other than a "success" status, or a null view, marks the pending chart as
        // having no data, like a failure, and a week one still chains the month request.
        if(controlResponse.getStatus().equals("success")){
            final ControlRevenueView revenueView = controlResponse.getView();

            if(revenueView != null){

                // When the view is not yet fetched, the backfill message shows and neither
                // firstRequest nor the graph id changes, so no month request follows.
                if (revenueView.getFetched())
                {
                    String[] labels = revenueView.getLabels();
                    Integer[] values = revenueView.getValues();
                    // The arrays are copied into ArrayLists because ChartView.setData takes lists.
                    final ArrayList<Integer> valuesList = new ArrayList<>(Arrays.asList(values));
                    final ArrayList<String> labelsList = new ArrayList<>(Arrays.asList(labels));

                    AppLog.d(TAG, "onRevenueSuccess", "getTotal: " + revenueView.getTotal());
                    AppLog.d(TAG, "onRevenueSuccess", "labels: " + Arrays.toString(labels));
                    AppLog.d(TAG, "onRevenueSuccess", "values: " + valuesList.toString());

                    if(firstRequest){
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

                        // Week-to-date is done; request month-to-date next
                        mRevenueAsync.setGraphId("monthToDate");
                        // The flag flips before execute so the month callback sees false and fills
                        // the bottom chart.
                        firstRequest = false;
                        mRevenueAsync.execute();

                    } else{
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

                                // Refresh spinners stop only after the month result, because only
                                // then is the two-step chain complete.
                                mSwipeRefresh.setRefreshing(false);
                                mSwipeRefreshBackfill.setRefreshing(false);
                                txtChargesBottom.setVisibility(View.VISIBLE);
                                txtCustomersBottom.setVisibility(View.VISIBLE);
                                txtAmountBottom.setVisibility(View.VISIBLE);
                            }
                        });
                        // Ready for the next cycle, which again starts with the week request.
                        firstRequest = true;
                    }

                } else {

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
     * Handles a non-success status or a null view for whichever request is pending, and keeps the
     * chain going just as a result would.
     */
    private void showNoData() {
        // The flag is captured here because the branch below flips it before the posted runnable
        // runs; without the copy a week no-data result would mark the bottom chart instead. For
        // example, with firstRequest true, top is true, the runnable hides progressBarTop, and
        // firstRequest becomes false before the month request starts.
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
            mRevenueAsync.setGraphId("monthToDate");
            firstRequest = false;
            mRevenueAsync.execute();
        } else {
            firstRequest = true;
        }
    }

    /**
     * Swaps the normal container out for the backfill one; hideBackfillMessage does the reverse,
     * and each success or failure calls one of them so only one container is visible.
     */
    private void showBackfillMessage () {

        mSwipeRefresh.setVisibility(View.GONE);
        mSwipeRefreshBackfill.setVisibility(View.VISIBLE);

    }

    private void hideBackfillMessage () {

        mSwipeRefresh.setVisibility(View.VISIBLE);
        mSwipeRefreshBackfill.setVisibility(View.GONE);
    }

    /**
     * Reports the error as a long toast, stops both refresh spinners and marks the pending chart
     * as having no data, hiding its figures.
     */
    @Override
    public void onRevenueFailed(final ErrorResponse e) {
        AppLog.d(TAG, "onRevenueFailed", "ERROR:" + e.getDescription());
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideBackfillMessage();

                // The description is read inside the runnable, which is why the error parameter is
                // final.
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


        // A failed week request still chains the month request so the bottom chart loads; a failed
        // month request stops the chain and leaves firstRequest false until onRefresh, onResume or
        // the next success resets it.
        if (firstRequest) {
            mRevenueAsync.setGraphId("monthToDate");

            firstRequest = false;
            mRevenueAsync.execute();
        }
    }

    /**
     * The number is parsed only to choose the singular or plural label; the original string is
     * what appears in the text. "1" gives "1 " plus the singular label, "3" gives the plural one,
     * and text that does not parse leaves count at 0 and so also takes the plural label.
     */
    private String getCustomersString(String customers) {

        String result = "";
        int count = 0;
        try {

            count = Integer.parseInt(customers);

        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        if (count == 1) {
            result = result + customers + " " + mActivity.getResources().getString(R.string.txt_divider_customer);

        } else {
            result = result + customers + " " + mActivity.getResources().getString(R.string.txt_divider_customers);
        }

        return result;
    }

    /**
     * Same scheme as getCustomersString, with the charge and charges labels.
     */
    private String getChargesString(String charges) {

        String result = "";
        int count = 0;
        try {

            count = Integer.parseInt(charges);

        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        if (count == 1) {
            result = result + charges + " " + mActivity.getResources().getString(R.string.txt_divider_charge);

        } else {
            result = result + charges + " " + mActivity.getResources().getString(R.string.txt_divider_charges);
        }

        return result;
    }

    /**
     * A numeric amount is parsed to an int and formatted by CurrencyService with the current
     * currency. "n/a", in any letter case, is returned unchanged. Any other text that does not
     * parse is formatted as 0.
     */
    private String getAmountString(String amount) {

        int number = 0;
        try {

            number = Integer.parseInt(amount);

        } catch(NumberFormatException e) {
            e.printStackTrace();
        }

        // This check is separate from the parse, so "n/a" still fails parsing and logs a stack
        // trace before it is returned as is.
        if (!amount.equalsIgnoreCase("n/a")) {

            String result = CurrencyService.formatValueWithCentsWithCurrency(number, currency);
            amount = result;
        }

        return amount;
    }

    /**
     * A pull on either container restarts the full week-then-month chain.
     */
    @Override
    public void onRefresh() {
        firstRequest = true;
        loadData();
    }
}
