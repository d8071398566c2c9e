/*
 * Lists the active account's Stripe transfers from the past year, newest first, grouped under
 * month divider entries that carry each month's count and amount. Loaded results go into the
 * TransferEventList singleton, so returning to this screen redraws from that cache instead of
 * calling Stripe. The cache is cleared and reloaded when the transfers_active_account_changed
 * preference is set. TransfersAsyncTask fetches and groups on a copy of the list, and
 * onPostExecute then replaces the fragment's list and redraws the card view. Tapping a transfer
 * opens its details, and load more fetches the next page.
 */
package co.obvolio.reskin.ui.transfers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.TransferEvent;
import co.obvolio.model.stripe.TransferEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.reskin.ui.views.CardViewSeparator;
import co.obvolio.reskin.ui.views.CardViewSeparatorListener;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.TransferDetailsActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.stripe.Stripe;
import com.stripe.android.compat.AsyncTask;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Transfer;
import com.stripe.model.TransferCollection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransferListFragment extends Fragment implements CardViewSeparatorListener {
    private static String TAG = "TransfersFragment";
    LinearLayout headerProgress;
    private CardViewSeparator cardView;
    private List<TransferEvent> mTransferList;
    private co.obvolio.adapter.TransfersAdapter mTransfersAdapter;
    private ScrollView container;
    View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
        mTransferList = new ArrayList<TransferEvent>();
        rootView = inflater.inflate(R.layout.fragment_transfer_list, container, false);
        return rootView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The progress header is looked up in the host activity's views, not in this fragment's
        // layout.
        headerProgress = (LinearLayout) getActivity().findViewById(R.id.HeaderProgress);
        container = (ScrollView) rootView.findViewById(R.id.cardViewContainer);
        // With no cached transfers a first load starts. The account-changed flag is cleared first
        // because this load already covers the current account, so onResume, which runs next, does
        // not start a second task.
        if(TransferEventList.getInstance().isEmpty()) {
            headerProgress.setVisibility(View.VISIBLE);
            AppLog.d(TAG, "TransferEventList", "is empty");
            mTransferList.clear();
            PreferenceUtils.getInstance(getActivity()).storeBoolean("transfers_active_account_changed", false);
            cardView = new CardViewSeparator(getActivity(), (ArrayList) mTransferList, container, this);
            TransfersAsyncTask task = new TransfersAsyncTask();
            task.execute();
        } else {
            mTransferList.clear();
            // A cache hit is shown at once; the cached list already holds its divider entries.
            mTransferList.addAll(TransferEventList.getInstance().getList());
            AppLog.d(TAG, "TransferEventList", "has: " + mTransferList.size());
            cardView = new CardViewSeparator(getActivity(), (ArrayList) mTransferList, container, this);
            cardView.populateView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be a MainActivity for the menu calls and an AppCompatActivity for the
        // title; the casts throw otherwise.
        AnalyticsUtils.trackView("Transfers");
        ((MainActivity) getActivity()).selectMenu(5);
        ((MainActivity) getActivity()).setCurrentPosition(5);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        UIUtils.setActionBarTitleCentered(appCompatActivity, appCompatActivity.getSupportActionBar(), getResources().getString(R.string.title_transfer_list), false, true);
        // When the active account changed, the cache and the shown list are emptied and the card
        // view is redrawn empty before a fresh load, so the previous account's transfers are not
        // shown meanwhile.
        if(PreferenceUtils.getInstance(getActivity()).getBoolean("transfers_active_account_changed")) {
            headerProgress.setVisibility(View.VISIBLE);
            PreferenceUtils.getInstance(getActivity()).storeBoolean("transfers_active_account_changed", false);
            TransferEventList.getInstance().clear();
            mTransferList.clear();
            cardView.updateView((ArrayList) mTransferList);
            TransfersAsyncTask task = new TransfersAsyncTask();
            task.execute();
        }
    }

    @Override
    public void onItemClick(int listPosition) {
        // Positions index the list including divider entries; a tap on a divider does nothing.
        TransferEvent objItem = mTransferList.get(listPosition);
        if(!objItem.isDividerToken()) {
            // The details screen receives the active account's id and service together with the
            // tapped transfer's id.
            Intent intent = new Intent(getActivity().getBaseContext(), TransferDetailsActivity.class);
            final ApplicationAccount activeAccount = AccountsService.getActiveAccount();
            intent.putExtra("accountId", activeAccount.getId());
            intent.putExtra("transferId", objItem.getId());
            intent.putExtra("service", activeAccount.getService());
            Activity currentActivity = getActivity();
            currentActivity.startActivity(intent);
            UIUtils.overrideActivityTransition(currentActivity);
        }
    }

    @Override
    public void onItemClickObject(Object obj) {
    }

    @Override
    public void onLoadMoreClick(View view) {
        // The tapped footer swaps its text for a spinner. Because the shown list is not empty, the
        // task requests the page after its last transfer.
        view.findViewById(R.id.txtLoadMore).setVisibility(View.GONE);
        view.findViewById(R.id.loadMoreProgress).setVisibility(View.VISIBLE);
        new TransfersAsyncTask().execute();
    }

    private class TransfersAsyncTask extends AsyncTask<Void, Void, List<TransferEvent>> {
        // Working copy for the background thread; the fragment's list is only replaced on the UI thread.
        private List<TransferEvent> mTransferList;
        // The list as shown when the task started, given back when Stripe fails.
        private List<TransferEvent> mShownList;

        /**
         * Maps a code to a toast: 0 is a network error, 5 means no transfers found, and any other
         * code gives the unknown-error text. That covers every Stripe failure except connection
         * errors. It is called from doInBackground, so each toast is posted to the UI thread. For
         * codes 0 and 5, a detached fragment's null activity raises a NullPointerException that is
         * caught and printed; other codes check for null and skip the toast.
         */
        private void showMessage(int msgType) {
            {
                try {
                    if (msgType == 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), R.string.error_network_connection, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (msgType == 5) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), R.string.transfers_no_found, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        Runnable r = new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                            }
                        };
                        Activity activity = getActivity();
                        if(activity!=null) {
                            activity.runOnUiThread(r);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Both copies are taken here on the UI thread, before doInBackground reads them.
            headerProgress.setVisibility(View.VISIBLE);
            mTransferList = new ArrayList<TransferEvent>(TransferListFragment.this.mTransferList);
            mShownList = new ArrayList<TransferEvent>(TransferListFragment.this.mTransferList);
        }

        @Override
        protected void onPostExecute(List<TransferEvent> result) {
            // Runs on the UI thread with either the rebuilt list or, after a Stripe failure, the
            // list shown before. The cache is replaced with the same entries, or left empty for an
            // empty result.
            headerProgress.setVisibility(View.GONE);
            TransferListFragment.this.mTransferList.clear();
            TransferListFragment.this.mTransferList.addAll(result);
            TransferEventList.getInstance().clear();
            if(result.size()!=0) {
                TransferEventList.getInstance().addAll(result);
            }
            AppLog.d(TAG, "TransferEventList", "loaded: " + mTransferList.size());
            cardView.updateView((ArrayList) TransferListFragment.this.mTransferList);
        }

        @Override
        protected void onProgressUpdate(Void... values) { super.onProgressUpdate(values);
        }

        @Override
        protected List<TransferEvent> doInBackground(Void... params) {
            Map<String, Object> chargeParams = null;
            String apiKey;
			AccountsService accountService = new AccountsService();
            ApplicationAccount activeAccount = accountService.getActiveAccount();
            Calendar calendar = Calendar.getInstance();
            List<TransferEvent> tempList = new ArrayList<TransferEvent>();

            AppLog.d(TAG, "TransfersAsyncTask", "loadTransfers");

            // Only STRIPE accounts fetch anything; for other services the copied list goes
            // straight to the empty check, sort and grouping.
            if(activeAccount.getService().equals(ServiceType.STRIPE.name())) {
                apiKey = activeAccount.getAccessToken();
                // Unix seconds of the moment 365 days ago, used as a greater-or-equal filter on
                // the transfer date.
                int fromDate = (int)(DateUtils.getDayInPast(365).getTime() / 1000);
                Map<String, Object> dateFilter = new HashMap<String, Object>();
                dateFilter.put("gte", fromDate);
                chargeParams = new HashMap<String, Object>();
                chargeParams.put("date", dateFilter);
                // One page of at most 100 transfers is requested. A list already shown is a load
                // more: the page after its oldest transfer, with the month dividers built anew.
                chargeParams.put("limit", 100);
                if (!mTransferList.isEmpty()) {
                    chargeParams.put("starting_after", mTransferList.get(mTransferList.size() - 1).getId());
                    // Old dividers are removed so the grouping below, run over old and new
                    // transfers together, neither counts them nor groups them twice.
                    for (Iterator<TransferEvent> it = mTransferList.iterator(); it.hasNext(); ) {
                        if (it.next().isDividerToken()) it.remove();
                    }
                }
                // Stripe.apiKey is a static, process-wide setting, so every later Stripe call in
                // the app uses this account's token until it is set again.
                Stripe.apiKey = apiKey;
                Transfer transfer = new Transfer();
                TransferCollection list;
                List<Transfer> transferList;
                List<Transfer> temp = null;

                try {
                	list = Transfer.all(chargeParams);
                    // Whether Stripe has more transfers after this page is stored on the cache
                    // singleton.
                    TransferEventList.getInstance().setHasMore(list.getHasMore());
                    Transfer.all(chargeParams);
                }
                catch (AuthenticationException e) {
                	e.printStackTrace();
                    showMessage(1);
                    // On any Stripe failure the list shown before is returned at once, so a first
                    // load stays empty and a load more keeps the transfers already shown.
                    return mShownList;
                } catch (InvalidRequestException e) {
                	e.printStackTrace();
                    showMessage(2);
                    return mShownList;
                } catch (APIConnectionException e) {
                	e.printStackTrace();
                    showMessage(0);
                    return mShownList;
                } catch (CardException e) {
                    e.printStackTrace();
                    showMessage(3);
                    return mShownList;
                } catch (APIException e) {
                    e.printStackTrace();
                    showMessage(4);
                    return mShownList;
                }

                transferList = list.getData();
                int length = transferList.size();
                TransferEvent transferEvent;
                for(int i = 0; i < length; i++) {
                    transferEvent = new TransferEvent();
                    transfer = transferList.get(i);
                    transferEvent.setId(transfer.getId());
                    transferEvent.setAmount(transfer.getAmount());
                    transferEvent.setCurrency(transfer.getCurrency());
                    transferEvent.setStatus(transfer.getStatus());
                    transferEvent.setDate(transfer.getDate());
                    transferEvent.setDividerToken(false);
                    // Dates are Unix seconds, and Calendar months start at 0, so a January
                    // transfer gets month 1 and a December one gets 12.
                    calendar.setTimeInMillis(transfer.getDate()*1000L);
                    transferEvent.setMonth(calendar.get(Calendar.MONTH) + 1);
                    transferEvent.setYear(calendar.get(Calendar.YEAR));
                    tempList.add(transferEvent);
                }
                mTransferList.addAll(tempList);
            }

            // With nothing loaded and nothing shown, the no-transfers toast appears and the empty
            // list is returned without grouping.
            if(mTransferList.size() == 0) {
                showMessage(5);
                return mTransferList;
            }

            // Sorts newest first. A null date makes the comparison throw, and the first of the
            // pair is then sorted after the second.
            Collections.sort(mTransferList, new Comparator<TransferEvent>() {
                public int compare(TransferEvent tre1, TransferEvent tre2) {
                    int value;
                    try {
                        value = tre2.getDate().compareTo(tre1.getDate());
                    } catch (NullPointerException e) {
                        value = 1;
                    }
                    return value;
                }
            });

            // Divider totals are labelled with the active account's default currency in upper
            // case, whatever currency each transfer uses.
            String currency = AccountsService.getActiveAccount().getDefaultCurrency().toUpperCase();
            TransferEvent transferEvent;

            // Each run of one month starts counting at 1 for the transfer at its bottom; the
            // amount picks up the transfer at i + 1 at each step.
            int accumulatedCount = 1;
            int accumulatedAmount = 0;

            // Walk backwards and insert a divider before each month group
            for (int i = (mTransferList.size() - 2); i >= 0; i--) {
                // Walking from the bottom up, an insert at i + 1 shifts only entries already
                // passed, so the indices still to visit stay valid. For [A Mar, B Mar, C Feb]: at
                // i 1, C's amount is added and the months differ, so a Feb divider with count 1
                // and C's amount goes between B and C. At i 0, B's amount is added and the months
                // match, so the count becomes 2.
                accumulatedAmount+=(mTransferList.get(i + 1)).getAmount();
                if ((mTransferList.get(i)).getMonth() == (mTransferList.get(i + 1)).getMonth()){
                    accumulatedCount++;
                    continue;
                } else {
                    transferEvent = new TransferEvent();
                    transferEvent.setDividerToken(true);
                    transferEvent.setMonth((mTransferList.get(i + 1)).getMonth());
                    transferEvent.setYear(mTransferList.get(i + 1).getYear());
                    transferEvent.setCount(accumulatedCount);
                    transferEvent.setAmount(accumulatedAmount);
                    transferEvent.setCurrency(currency);
                    accumulatedAmount = 0;
                    accumulatedCount = 1;
                    mTransferList.add(i + 1, transferEvent);
                }
            }

            if (mTransferList.size() > 0) {
                // The topmost run still lacks a divider, so the first transfer's amount is added
                // and its divider goes to the front. In the example above this gives [Mar 2 A+B,
                // A, B, Feb 1 C, C].
                accumulatedAmount+=(mTransferList.get(0)).getAmount();
                transferEvent = new TransferEvent();
                transferEvent.setMonth((mTransferList.get(0)).getMonth());
                transferEvent.setYear(mTransferList.get(0).getYear());
                transferEvent.setDividerToken(true);
                transferEvent.setCount(accumulatedCount);
                transferEvent.setAmount(accumulatedAmount);
                transferEvent.setCurrency(currency);
                mTransferList.add(0, transferEvent);
            }
            return mTransferList;
        }
    }

}
