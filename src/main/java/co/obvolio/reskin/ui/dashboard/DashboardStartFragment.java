/*
 * Shows revenue, customer and charge figures for the active account over a date window that the
 * user can slide back and forth and resize to a day, week, month or year. onCreateView binds the
 * views, reads the default currency, wires the listeners and calls loadData. loadData turns period
 * and periodDepth into start and end dates, puts each card into its loading state and runs the
 * DashboardAsyncTask held in mDashboardAsync. The task reports back through onDashboardSuccess or
 * onDashboardFailed, which fill the cards on the UI thread or swap in the backfill panel. Picking
 * a period in the bottom sheet resets periodDepth to 0 before reloading.
 */
package co.obvolio.reskin.ui.dashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.api.model.ControlDashboardCharges;
import co.obvolio.api.model.ControlDashboardCustomers;
import co.obvolio.api.model.ControlDashboardRevenue;
import co.obvolio.api.model.ControlDashboardView;
import co.obvolio.api.net.response.DashboardResponse;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.async.DashboardAsyncTask;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.reskin.ui.charges.ChargeListFragment;
import co.obvolio.reskin.ui.charges.NewChargeActivity;
import co.obvolio.reskin.ui.customers.CustomerListFragment;
import co.obvolio.reskin.ui.revenue.RevenueFragment;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.views.CustomURLSpan;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import io.intercom.android.sdk.Intercom;

import java.util.Date;

/**
 * Acts as its own dashboard listener and pull-to-refresh listener; the period bottom sheet is
 * given a separate anonymous item listener.
 */
public class DashboardStartFragment extends Fragment implements DashboardAsyncTask.DashboardListener, SwipeRefreshLayout.OnRefreshListener, BottomSheetAdapter.ItemListener {

  private final static String TAG = "DashboardStartFragment";

  CoordinatorLayout rootView;

  Button buttonPrevious;
  Button buttonNext;
  Button buttonPeriod;
  TextView period_text;

  Button revenueButton;
  Button customersButton;
  Button chargesButton;

  View revenueLayout;
  View progressRevenue;
  TextView revenue_amount;
  IconTextView revenue_change;
  TextView revenue_charges;

  View customersLayout;
  View progressCustomers;
  TextView customers_amount;
  IconTextView customers_change;
  TextView customers_returning;
  TextView ARPU;

  View chargesLayout;
  View progressCharges;
  TextView charges_amount;
  IconTextView charges_change;
  TextView charges_approval;

  /**
   * Currency code sent with each request and used to format money values; onCreateView falls back
   * to "USD" when the stored preference is empty.
   */
  String currency;

  /**
   * The period sheet while it is open; its dismiss listener sets this back to null.
   */
  private BottomSheetDialog mBottomSheetDialog;

  /**
   * Host activity, cast once in onCreateView; used to start screens and to post UI work from the
   * task callbacks.
   */
  private MainActivity mActivity;

  /**
   * Two refresh containers, of which only one is visible at a time: the normal dashboard, or the
   * backfill message. showBackfillMessage and hideBackfillMessage swap them.
   */
  private SwipeRefreshLayout mSwipeRefresh;
  private SwipeRefreshLayout mSwipeRefreshBackfill;

  /**
   * Length of the window; the day view is used until the user picks another period in the bottom
   * sheet.
   */
  private Period period = Period.DAY;

  /**
   * Number of whole periods the window is shifted back from today; 0 is the latest window. The
   * Next button decrements it only while it is above 0, so it never goes negative.
   */
  int periodDepth = 0;

  private DashboardAsyncTask mDashboardAsync;

  /**
   * Bounds of the last requested window, set in loadData just before the task runs.
   */
  private Date mStartDate;
  private Date mEndDate;

  View dashboardContainer;
  TextView backfillMessage;


  /**
   * Constant order matches the bottom sheet positions 0 to 3 handled in showBottomSheetDialog.
   */
  private enum Period {
    DAY, WEEK, MONTH, YEAR
  }

  /**
   * Pulling either refresh container reloads the same period and depth.
   */
  @Override
  public void onRefresh() {
    loadData();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not called.
    setHasOptionsMenu(true);

    rootView = (CoordinatorLayout) inflater.inflate(R.layout.fragment_dashboard_start, container, false);

    buttonPrevious = (Button) rootView.findViewById(R.id.buttonPrevious);
    buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
    buttonPeriod = (Button) rootView.findViewById(R.id.buttonPeriod);
    period_text = (TextView) rootView.findViewById(R.id.period);

    revenueButton = (Button) rootView.findViewById(R.id.revenueButton);
    customersButton = (Button) rootView.findViewById(R.id.customersButton);
    chargesButton = (Button) rootView.findViewById(R.id.chargesButton);

    progressRevenue = rootView.findViewById(R.id.progressRevenue);
    progressCustomers = rootView.findViewById(R.id.progressCustomers);
    progressCharges = rootView.findViewById(R.id.progressCharges);

    revenueLayout = rootView.findViewById(R.id.revenueLayout);
    customersLayout = rootView.findViewById(R.id.customersLayout);
    chargesLayout = rootView.findViewById(R.id.chargesLayout);

    dashboardContainer = rootView.findViewById(R.id.dashboardContainer);

    backfillMessage = (TextView) rootView.findViewById(R.id.backfillMessage);

    revenue_amount = (TextView) rootView.findViewById(R.id.revenueAmount);
    revenue_change = (IconTextView) rootView.findViewById(R.id.revenueChange);
    revenue_charges = (TextView) rootView.findViewById(R.id.revenueCharges);

    customers_amount = (TextView) rootView.findViewById(R.id.customersAmount);
    customers_change = (IconTextView) rootView.findViewById(R.id.customersChange);
    customers_returning = (TextView) rootView.findViewById(R.id.customersReturning);
    ARPU = (TextView) rootView.findViewById(R.id.customersARPU);

    charges_amount = (TextView) rootView.findViewById(R.id.chargesAmount);
    charges_change = (IconTextView) rootView.findViewById(R.id.chargesChange);
    charges_approval = (TextView) rootView.findViewById(R.id.chargesApproval);

    // The cast needs the host to be a MainActivity; any other host throws ClassCastException.
    mActivity = (MainActivity) getActivity();

    currency = PreferenceUtils.getInstance(getActivity()).getString("default_currency");

    if (currency.isEmpty()) {
      currency = "USD";
    }

    mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
    mSwipeRefreshBackfill = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_containerBackfill);
    mSwipeRefresh.setOnRefreshListener(this);
    mSwipeRefreshBackfill.setOnRefreshListener(this);
    UIUtils.styleSwipeRefresh(mSwipeRefresh, true);
    UIUtils.styleSwipeRefresh(mSwipeRefreshBackfill, true);

    // Email addresses in the backfill text become links, and clickifyTextView is given a command
    // that opens the Intercom message composer.
    backfillMessage.setLinkTextColor(getResources().getColor(R.color.control_light_blue));
    Linkify.addLinks(backfillMessage, Linkify.EMAIL_ADDRESSES);

    CustomURLSpan.clickifyTextView(backfillMessage, new CustomURLSpan.Command() {
      @Override
      public void execute() {
        Intercom.client().displayMessageComposer();
      }
    });

    setListeners();

    // Data is requested every time the view is created, so returning to this screen refetches.
    loadData();

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsUtils.trackView(getString(R.string.view_dashboard));
    ((MainActivity) getActivity()).selectMenu(0);
    ((MainActivity) getActivity()).setCurrentPosition(0);
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    UIUtils
            .setActionBarTitleCentered(activity, activity.getSupportActionBar(), getResources().getString(R.string.title_dashboard),
                    false, true);
    // A reload is also triggered when either preference flag is set. This method only reads the
    // flags and does not clear them.
    if (PreferenceUtils.getInstance(getActivity()).getBoolean("pending_charge_notifications") ||
            PreferenceUtils.getInstance(getActivity()).getBoolean("dashboard_active_account_changed")) {
      loadData();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.dashboard_menu, menu);
    MenuItem alarmItem = menu.findItem(R.id.action_transaction_new);
    // Swaps the menu icon for a Font Awesome credit-card drawable tinted for the action bar.
    alarmItem.setIcon(
            new IconDrawable(getActivity(), FontAwesomeIcons.fa_credit_card)
                    .colorRes(R.color.action_bar_item)
                    .actionBarSize());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean result = true;

    // The new-charge item opens NewChargeActivity only when there is a connection and shows a
    // toast otherwise. Either way it returns true; every other item goes to the superclass.
    if (item.getItemId() == R.id.action_transaction_new) {
      AnalyticsUtils.trackEvent(getString(R.string.action_click), getString(R.string.event_new_transaction));
      if (ConnectionUtils.isConnectedToInternet(getActivity())) {
        Intent newTransaction = new Intent(mActivity, NewChargeActivity.class);
        mActivity.startActivity(newTransaction);
      } else {
        Toast.makeText(getActivity(), getActivity().getString(R.string.error_no_internet_transaction), Toast.LENGTH_LONG).show();
      }
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;

  }

  private void setListeners() {


    buttonPrevious.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Moving back one period widens the offset; loadData then recomputes the dates and shows
        // the Next button.
        periodDepth++;
        AnalyticsUtils.trackEvent("Selected", "Previous Week");
        loadData();
      }
    });

    buttonNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Keeps periodDepth at 0 or above, so the window never ends after today.
        if (periodDepth > 0) {
          periodDepth--;
          AnalyticsUtils.trackEvent("Selected", "Next Week");
          loadData();
        }
      }
    });

    buttonPeriod.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showBottomSheetDialog();
      }
    });

    revenueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });

    customersButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        CustomerListFragment customersFragment = new CustomerListFragment();
        mActivity.startFragment(customersFragment, true);

      }
    });

    chargesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        ChargeListFragment chargesFragment = new ChargeListFragment();
        mActivity.startFragment(chargesFragment, true);

      }
    });

    // Opens the revenue graphs screen and logs the tap.
    revenueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        RevenueFragment revenueFragment = new RevenueFragment();
        mActivity.startFragment(revenueFragment, true);
        AnalyticsUtils.trackEvent("Tapped", "Revenue Graphs");
      }
    });
  }

  /**
   * Builds a new bottom sheet on each tap, listing the period names from
   * R.array.period_dialog_items. Choosing an entry sets the period, resets the depth, reloads and
   * dismisses the sheet.
   */
  private void showBottomSheetDialog() {

    mBottomSheetDialog = new BottomSheetDialog(mActivity);

    View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_dashboard, null);

    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Draws a divider under each visible row, spanning the list width inside its padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
          View child = parent.getChildAt(i);

          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

          Drawable mDivider = ContextCompat.getDrawable(mActivity, R.drawable.divider_item_decoration);

          // The divider starts at the row's bottom edge plus its bottom margin and is as tall as
          // the drawable. For example, a row ending at 120 px with no margin and a 2 px drawable
          // gets a divider from 120 to 122.
          int top = child.getBottom() + params.bottomMargin;
          int bottom = top + mDivider.getIntrinsicHeight();

          mDivider.setBounds(left, top, right, bottom);
          mDivider.draw(c);
        }
      }
    });
    recyclerView.setAdapter(new BottomSheetAdapter(getResources().getStringArray(R.array.period_dialog_items), new BottomSheetAdapter.ItemListener() {
      @Override
      public void onItemClick(int position) {


        // A position above 3 leaves period unchanged but still resets the depth and reloads.
        switch (position) {
          case 0:
            period = Period.DAY;
            break;
          case 1:
            period = Period.WEEK;
            break;
          case 2:
            period = Period.MONTH;
            break;
          case 3:
            period = Period.YEAR;
            break;
        }

        // A new period always starts from the most recent window.
        periodDepth = 0;

        loadData();
        if (mBottomSheetDialog != null) {
          mBottomSheetDialog.dismiss();
        }
      }
    }));

    // Transparent window background so the sheet layout's own background shows.
    mBottomSheetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    mBottomSheetDialog.setContentView(view);
    mBottomSheetDialog.show();

    // Clearing the field on dismiss keeps the item listener from dismissing a sheet that is
    // already gone.
    mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        mBottomSheetDialog = null;
      }
    });
  }

  @Override
  public void onItemClick(int position) {

  }

  /**
   * Each load first hides all three cards behind spinners and hides Next at depth 0. When there is
   * no active account nothing is requested and the cards stay in the loading state.
   */
  private void loadData() {

    AppLog.d(TAG, "setupCheckStatusAsync", "started");

    progressRevenue.setVisibility(View.VISIBLE);
    revenueLayout.setVisibility(View.GONE);
    progressCustomers.setVisibility(View.VISIBLE);
    customersLayout.setVisibility(View.GONE);
    progressCharges.setVisibility(View.VISIBLE);
    chargesLayout.setVisibility(View.GONE);

    if (periodDepth < 1) {
      buttonNext.setVisibility(View.GONE);
    } else {
      buttonNext.setVisibility(View.VISIBLE);
    }


    // Stored login token, passed to the task through setmAccountId alongside the account's own id.
    String cookie = PreferenceUtils.getInstance(mActivity).getString("pref_user_logged_token");
    ApplicationAccount acc = AccountsService.getActiveAccount();

    if (acc != null) {

      // Length of one period in days
      int periodDepthMultiplicator = 1;

      switch (period) {
        case DAY:
          periodDepthMultiplicator = 1;
          break;
        case WEEK:
          periodDepthMultiplicator = 7;
          break;
        case MONTH:
          periodDepthMultiplicator = 30;
          break;
        case YEAR:
          periodDepthMultiplicator = 365;
          break;
      }

      // The window runs from (depth + 1) periods ago to depth periods ago. For example, with WEEK
      // and depth 2: start = 2*7 + 7 = 21 days back and end = 14 days back. With DAY and depth 0
      // it is 1 day back to 0.
      int startDays = periodDepth * periodDepthMultiplicator + periodDepthMultiplicator;
      int endDays = periodDepth * periodDepthMultiplicator;

      mStartDate = DateUtils.getDayInPast(startDays);
      mEndDate = DateUtils.getDayInPast(endDays);

      // Label shows both ends in month/day/year form, separated by a dash.
      period_text.setText(DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(mStartDate.getTime())) + " - " + DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(mEndDate.getTime())));

      AppLog.d(TAG, "setupCheckStatusAsync", "dates: " + mStartDate.toString() + "; " + mEndDate.toString());
      AppLog.d(TAG, "setupCheckStatusAsync", "times: " + mStartDate.getTime() / 1000 + "; " + mEndDate.getTime() / 1000);

      // The task object is created only on the first load. Its listener and every parameter are
      // set again on each call before execute.
      if (mDashboardAsync == null) {
        mDashboardAsync = new DashboardAsyncTask(mActivity);
      }
      mDashboardAsync.setmListener(this);
      mDashboardAsync.setmAccountId(cookie);
      mDashboardAsync.setProviderAccountId(acc.getAccountId());
      // The request takes Unix seconds, so the millisecond times are divided by 1000.
      mDashboardAsync.setStart(mStartDate.getTime() / 1000);
      mDashboardAsync.setEnd(mEndDate.getTime() / 1000);
      mDashboardAsync.setCurrency(currency);
      mDashboardAsync.execute();
    }
  }

  /**
   * Missing change data gives grey "N/A" with the period suffix, and "no change" gives grey "No
   * change". Otherwise the sign of the change status picks a red down arrow or a green up arrow in
   * front of the change value. For example, change "12" with status "-1" shows
   * "{entypo-triangle-down} 12% " plus the suffix; IconTextView renders the braces as an icon.
   */
  private void setRevenueChange(ControlDashboardRevenue revenue) {
    if (!validInteger(revenue.getChange())) {
      revenue_change.setTextColor(getResources().getColor(R.color.control_grey));
      revenue_change.setText("N/A " + getComparisonTail());
    } else {
      int revenue_change_int;

      // The "no change" check comes before parsing, so that literal never reaches
      // Integer.parseInt.
      if (revenue.getChange().equalsIgnoreCase("no change")) {
        revenue_change_int = 0;
      } else {
        revenue_change_int = Integer.parseInt(revenue.getChange());
      }

      int revenue_change_status;

      if (revenue.getChange().equalsIgnoreCase("no change")) {
        revenue_change_status = 0;
      } else {
        revenue_change_status = Integer.parseInt(revenue.getChangeStatus());
      }

      if (revenue_change_status < 0) {
        String text = "{entypo-triangle-down} " + revenue_change_int;
        revenue_change.setTextColor(getResources().getColor(R.color.control_red_case));
        revenue_change.setText(text + "% " + getComparisonTail());
      } else if (revenue_change_status > 0) {
        String text = "{entypo-triangle-up} " + revenue_change_int;
        revenue_change.setTextColor(getResources().getColor(R.color.control_green_case));
        revenue_change.setText(text + "% " + getComparisonTail());
      } else {
        String text = "No change";
        revenue_change.setTextColor(getResources().getColor(R.color.control_grey));
        revenue_change.setText(text);
      }
    }
  }

  /**
   * Only a positive status gets the green up arrow. Zero or negative shows the raw new-customers
   * value in grey, and "%" plus the suffix is appended either way.
   */
  private void setCustomersChange(ControlDashboardCustomers customers) {
    if (!validInteger(customers.getNewStatus())) {
      customers_change.setTextColor(getResources().getColor(R.color.control_grey));
      customers_change.setText("N/A " + getComparisonTail());
    } else {
      String text = "";

      int customers_new_status = Integer.parseInt(customers.getNewStatus());

      if (customers_new_status > 0) {
        text = "{entypo-triangle-up} " + customers.getNewCustomers();
        customers_change.setTextColor(getResources().getColor(R.color.control_green_case));
      } else {
        text = customers.getNewCustomers();
        customers_change.setTextColor(getResources().getColor(R.color.control_grey));
      }

      customers_change.setText(text + "% " + getComparisonTail());

    }
  }

  /**
   * newStatus stays 0, giving grey "No change", when the new-charges value is "no change" or the
   * status is "n/a". Otherwise the parsed status sign picks the arrow and colour as in
   * setRevenueChange.
   */
  private void setChargesChange(ControlDashboardCharges charges) {

    int newStatus = 0;

    if (!validInteger(charges.getNewCharges())) {
      charges_change.setTextColor(getResources().getColor(R.color.control_grey));
      charges_change.setText("N/A " + getComparisonTail());
    } else {
      if (!charges.getNewCharges().equalsIgnoreCase("no change") && !charges.getNewStatus().equalsIgnoreCase("n/a")) {
        newStatus = Integer.parseInt(charges.getNewStatus());
      }

      if (newStatus < 0) {
        String text = "{entypo-triangle-down} " + charges.getNewCharges();
        charges_change.setTextColor(getResources().getColor(R.color.control_red_case));
        charges_change.setText(text + "% " + getComparisonTail());
      } else if (newStatus > 0) {
        String text = "{entypo-triangle-up} " + charges.getNewCharges();
        charges_change.setTextColor(getResources().getColor(R.color.control_green_case));
        charges_change.setText(text + "% " + getComparisonTail());
      } else {
        String text = "No change";
        charges_change.setTextColor(getResources().getColor(R.color.control_grey));
        charges_change.setText(text);
      }
    }
  }

  /**
   * Rejects only null and the literals "n/a" and "null" in any case. Every other string passes,
   * and callers parse it afterwards.
   */
  private boolean validInteger(String value) {
    if (value != null && !value.equalsIgnoreCase("n/a") && !value.equalsIgnoreCase("null")) {
      return true;
    }
    return false;
  }

  /**
   * Period-specific suffix appended to change texts; it is read from resources each time, so it
   * follows the current period.
   */
  private String getComparisonTail() {

    String comparisonTail = "";

    switch (period) {
      case DAY:
        comparisonTail = getResources().getString(R.string.comparison_day);
        break;
      case WEEK:
        comparisonTail = getResources().getString(R.string.comparison_week);
        break;
      case MONTH:
        comparisonTail = getResources().getString(R.string.comparison_month);
        break;
      case YEAR:
        comparisonTail = getResources().getString(R.string.comparison_year);
        break;
    }

    return comparisonTail;
  }


  @Override
  public void onDashboardSuccess(DashboardResponse controlResponse) {

    // The cards are updated only for a "success" status with a non-null view. The refresh spinners
    // are stopped below in every case.
    if (controlResponse.getStatus().equals("success")) {

      final ControlDashboardView dashboardView = controlResponse.getView();

      if (dashboardView != null) {

        // Plan details from the response are saved before anything is shown.
        PreferenceUtils.getInstance(getActivity()).savePlanDetails(controlResponse.getAccountDetail());

        // A view that has not been fetched yet shows the backfill panel instead of the figures.
        if (dashboardView.getFetched()) {

          // UI changes are posted to the main thread because this callback posts all its view work
          // through runOnUiThread.
          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

              hideBackfillMessage();

              progressRevenue.setVisibility(View.GONE);
              revenueLayout.setVisibility(View.VISIBLE);
              progressCustomers.setVisibility(View.GONE);
              customersLayout.setVisibility(View.VISIBLE);
              progressCharges.setVisibility(View.GONE);
              chargesLayout.setVisibility(View.VISIBLE);

              if (dashboardView.getRevenue() != null) {

                String revenue1 = dashboardView.getRevenue().getAmount();

                if (validInteger(revenue1)) {
                  // The amount is parsed as a double and truncated before formatting. For example,
                  // "1234.9" becomes 1234 before CurrencyService formats it with the currency.
                  revenue_amount.setText(CurrencyService.formatValueWithCentsWithCurrency((int) Double.parseDouble(revenue1), currency));
                } else {
                  revenue_amount.setText("N/A");
                }

                setRevenueChange(dashboardView.getRevenue());

                if (validInteger(dashboardView.getRevenue().getTotal())) {
                  revenue_charges.setText(dashboardView.getRevenue().getTotal() + " Charges");
                } else {
                  revenue_charges.setText("N/A Charges");
                }
              }

              if (dashboardView.getCustomers() != null) {

                customers_amount.setText(dashboardView.getCustomers().getAmount());

                setCustomersChange(dashboardView.getCustomers());

                if (validInteger(dashboardView.getCustomers().getReturning())) {
                  customers_returning.setText(dashboardView.getCustomers().getReturning() + " returned");
                } else {
                  customers_returning.setText("N/A returned");
                }

                // ARPU comes from the view's own ARPU object but is shown inside the customers
                // card, so it is only updated when customers data is present.
                String arpuValue = dashboardView.getArpu().getAmount();

                String arputTitle = getResources().getString(R.string.text_arpu);

                if (validInteger(arpuValue)) {
                  // Unlike revenue, this value is parsed with Integer.parseInt before formatting.
                  ARPU.setText(arputTitle + " " + CurrencyService.formatValueWithCentsWithCurrency(Integer.parseInt(arpuValue), currency));
                } else {
                  ARPU.setText(arputTitle + " N/A");
                }

              }

              if (dashboardView.getCharges() != null) {

                charges_amount.setText(dashboardView.getCharges().getAmount());

                setChargesChange(dashboardView.getCharges());

                if (validInteger(dashboardView.getCharges().getApprovalRate())) {
                  // The approval rate text is built from the value, a "%" sign and a localized
                  // label. The fallback text is fixed English.
                  charges_approval.setText(dashboardView.getCharges().getApprovalRate() + "% " + getResources().getString(R.string.text_approval_rate));
                } else {
                  charges_approval.setText("Approval Rate: N/A");
                }
              }

            }
          });

        } else {

          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

              showBackfillMessage();

            }
          });

        }
      }

      AppLog.d(TAG, "revenue", "controlResponse Status:" + controlResponse.getStatus());
      // Logs the revenue amount when present and the whole response in both branches.
      if (dashboardView != null && dashboardView.getRevenue() != null) {
        AppLog.d(TAG, "revenue", "amount:" + controlResponse.getView().getRevenue().getAmount());
        AppLog.d(TAG, "revenue", "controlResponse:" + controlResponse.toString());
      } else {
        AppLog.d(TAG, "revenue", "null");
        AppLog.d(TAG, "revenue", "controlResponse:" + controlResponse.toString());
      }

    }

    mSwipeRefresh.setRefreshing(false);
    mSwipeRefreshBackfill.setRefreshing(false);

  }

  /**
   * Hides the dashboard container and shows the backfill container in its place.
   */
  private void showBackfillMessage() {
    mSwipeRefresh.setVisibility(View.GONE);
    mSwipeRefreshBackfill.setVisibility(View.VISIBLE);
  }

  /**
   * Restores the dashboard container; both result callbacks call this before revealing the cards.
   */
  private void hideBackfillMessage() {
    mSwipeRefresh.setVisibility(View.VISIBLE);
    mSwipeRefreshBackfill.setVisibility(View.GONE);
  }

  /**
   * On failure the cards are revealed with whatever values they held before and the error
   * description is shown as a toast; the refresh indicators are then stopped.
   */
  @Override
  public void onDashboardFailed(final ErrorResponse e) {


    AppLog.d(TAG, "onDashboardFailed", "ERROR:" + e.getDescription());

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        hideBackfillMessage();

        progressRevenue.setVisibility(View.GONE);
        revenueLayout.setVisibility(View.VISIBLE);
        progressCustomers.setVisibility(View.GONE);
        customersLayout.setVisibility(View.VISIBLE);
        progressCharges.setVisibility(View.GONE);
        chargesLayout.setVisibility(View.VISIBLE);

        Toast.makeText(mActivity, e.getDescription(), Toast.LENGTH_LONG).show();
      }
    });

    mSwipeRefresh.setRefreshing(false);
    mSwipeRefreshBackfill.setRefreshing(false);
  }
}
