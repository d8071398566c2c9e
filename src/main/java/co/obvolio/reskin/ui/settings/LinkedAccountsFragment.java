/*
 * Shows the linked payment accounts as rows built by AccountsAdapter and added by hand to a
 * LinearLayout, with dividers between them. Tapping a row makes that account the active one, flags
 * the dashboard, transactions and transfers screens as changed, resets the shared customer and
 * plan event lists and opens the revenue screen. Each row's remove button asks for confirmation
 * and then unlinks the account through an async call. When that call succeeds, it either rebuilds
 * the rows or, if no account remains, opens the connect flow. The add menu item starts the connect
 * flow unless adding accounts is blocked by config.
 */
package co.obvolio.reskin.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.api.net.ApiException;
import co.obvolio.async.ControlApiAsync;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.reskin.ui.revenue.RevenueFragment;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppConfig;
import co.obvolio.utils.ApplicationAccountUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.widget.IconButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class LinkedAccountsFragment extends Fragment implements Observer{
    private static String TAG = LinkedAccountsFragment.class.getSimpleName();
    private IconButton addAccount;
    private LinearLayout listAccounts;
    private View mRootView;
    private AccountsAdapter mAccountsAdapter;
    private List<ApplicationAccount> mAccountsList;
    /**
     * This fragment, passed as observer to the event lists; it is assigned in onActivityCreated,
     * so it is null before then.
     */
    private Observer observer;
    private LayoutInflater mInflater;
    private MainActivity mActivity;
    private PreferenceUtils mPreferenceUtils;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        mRootView = inflater.inflate(R.layout.fragment_linked_accounts, container, false);
        mPreferenceUtils = PreferenceUtils.getInstance(getActivity());
        listAccounts = (LinearLayout) mRootView.findViewById(R.id.listAccounts);
        mInflater = inflater;
        // Runs before mActivity is assigned; the click listeners read mActivity only when tapped,
        // by which time it is set.
        populateAccounts();
        mActivity = (MainActivity) getActivity();

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        observer = this;
        AnalyticsUtils.trackView("Accounts");

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        UIUtils.setActionBarTitleCentered(mActivity, activity.getSupportActionBar(), getResources().getString(R.string.title_linked_accounts), false, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.plans_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean state = true;
        if (item.getItemId() == R.id.action_plan_add) {
            // When config blocks accounts.add, the exceeded dialog is shown instead of starting
            // the connect flow.
            if(!AppConfig.getInstance().blocked("accounts.add")) {
                // These flags mark the other screens as having a changed active account; they are
                // set before leaving for the connect flow.
                PreferenceUtils.getInstance(getActivity()).storeBoolean("dashboard_active_account_changed", true);
                PreferenceUtils.getInstance(getActivity()).storeBoolean("transactions_active_account_changed", true);
                PreferenceUtils.getInstance(getActivity()).storeBoolean("transfers_active_account_changed", true);

                // Both shared event lists are emptied and asked to load again, with this fragment
                // as observer.
                CustomerEventList.getInstance().clear();
                CustomerEventList.getInstance().requestAny(observer);
                PlanEventList.getInstance().clear();
                PlanEventList.getInstance().requestAny(observer);
                final Activity activity = getActivity();
                AnalyticsUtils.trackEvent(getString(R.string.action_click), getString(R.string.event_new_account));
                ActivityUtils.startConnectActivityBlind(activity);
                UIUtils.overrideActivityTransition(activity);
            } else {
                AccountUtils.showExceededDialog(getActivity());
            }
        } else {
            state = super.onOptionsItemSelected(item);
        }

        return state;
    }

    private void populateAccounts() {
        // The same list object is kept and refilled rather than replaced, because the adapter
        // holds a reference to it; the adapter itself is created only once.
        if (mAccountsList == null) {
            mAccountsList = new ArrayList<>();
        } else {
            mAccountsList.clear();
        }

        List<ApplicationAccount> list = AccountsService.getAccounts();
        mAccountsList.addAll(list);

        if (mAccountsAdapter == null) {
            mAccountsAdapter = new AccountsAdapter(getActivity().getBaseContext(), mAccountsList);
        } else {
            mAccountsAdapter.notifyDataSetChanged();
        }


        // Rows are rebuilt from scratch on every call, so earlier rows and dividers are removed
        // first.
        listAccounts.removeAllViews();
        if (mAccountsAdapter.getCount() > 0) {
            for (int i = 0; i < mAccountsAdapter.getCount(); i++) {

                // A null convertView makes getView inflate a fresh row for each account, which is
                // needed because every row stays in the layout at once rather than being recycled.
                View v = mAccountsAdapter.getView(i, null, null);
                // Replaces the ViewHolder tag set by getView, so the row's click handler can read
                // the account from the view it receives.
                v.setTag(mAccountsAdapter.getItem(i));

                // The remove view comes from the row layout the adapter inflated; it carries its
                // own account tag because its click receives the button, not the row.
                View unlinkButton = v.findViewById(R.id.remove);
                unlinkButton.setTag(mAccountsAdapter.getItem(i));
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final ApplicationAccount account = (ApplicationAccount) v.getTag();
                        AnalyticsUtils.trackEvent("Tapped", "Removed Stripe Account");
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                        // The confirmation names the account by its display name; only the
                        // positive button goes on to unlink.
                        builder.setMessage(String.format(getResources().getString(R.string.dialog_unlink_question), account.getDisplayName()))
                                .setPositiveButton(getResources().getString(R.string.dialog_btn_dialog_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AnalyticsUtils.trackEvent(getActivity().getApplication(), getString(R.string.category_clicks), getString(R.string.action_click), getString(R.string.event_unlink_account));
                                        unlinkAccount(account);
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.dialog_btn_dialog_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AnalyticsUtils.trackEvent(getActivity().getApplication(), getString(R.string.category_clicks), getString(R.string.action_click), getString(R.string.event_unlink_cancel));
                                        dialog.cancel();
                                    }
                                });

                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        final ApplicationAccount account = (ApplicationAccount) v.getTag();

                        // The old active account is cleared and saved before the tapped one is
                        // set, so tapping the account that is already active leaves it active:
                        // false is saved first, then true.
                        final ApplicationAccount activeOld = AccountsService.getActiveAccount();
                        activeOld.setActiveAccount(false);
                        activeOld.save();

                        account.setActiveAccount(true);
                        account.save();

                        PreferenceUtils.getInstance(getActivity()).storeBoolean("dashboard_active_account_changed", true);
                        PreferenceUtils.getInstance(getActivity()).storeBoolean("transactions_active_account_changed", true);
                        PreferenceUtils.getInstance(getActivity()).storeBoolean("transfers_active_account_changed", true);

                        // Unlike the add path, hasMore is set back to true before each list is
                        // cleared and requested again.
                        CustomerEventList.getInstance().setHasMore(true);
                        CustomerEventList.getInstance().clear();
                        CustomerEventList.getInstance().requestAny(observer);
                        PlanEventList.getInstance().setHasMore(true);
                        PlanEventList.getInstance().clear();
                        PlanEventList.getInstance().requestAny(observer);

                        mActivity.updateNavDrawerAccounts();

                        RevenueFragment dashboardFragment = new RevenueFragment();
                        mActivity.startFragment(dashboardFragment, false);
                    }
                });

                listAccounts.addView(v);

                // A divider follows every row except the last: with three accounts the layout
                // holds row, divider, row, divider, row.
                if (i < mAccountsAdapter.getCount() - 1) {
                    final View divider = mInflater.inflate(R.layout.container_diviver_item, listAccounts, false);
                    listAccounts.addView(divider);
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void update(Observable observable, Object data) {

    }


    private void unlinkAccount(final ApplicationAccount account) {
        ControlApiAsync.ControlApiAsyncListener<Boolean> listener = new ControlApiAsync.ControlApiAsyncListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Accounts are read again after the server call. A non-empty result refreshes the
                // event lists, the rows and the nav drawer.
                final List<ApplicationAccount> list = AccountsService.getAccounts();
                if (list.size() != 0) {
                    CustomerEventList.getInstance().clear();
                    CustomerEventList.getInstance().requestAny(observer);
                    PlanEventList.getInstance().clear();
                    PlanEventList.getInstance().requestAny(observer);
                    populateAccounts();
                    mActivity.updateNavDrawerAccounts();

                } else {
                    // With no accounts left there is nothing to list, so the connect screen is
                    // opened instead.
                    ActivityUtils.startConnectActivity(getActivity(), true);
                }
            }

            @Override
            public void onException(Exception e) {
                // An ApiException has no message of its own: the server's error holds it.
                final String message = e instanceof ApiException ? ((ApiException) e).getError().getDescription() : e.getLocalizedMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        };

        ApplicationAccountUtils.unlinkAccount(getActivity(), account, listener);
    }
}
