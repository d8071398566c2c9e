/*
 * Shows the active account's transfers from the past year as a list, newest first, grouped by
 * month with a header row before each month. Loaded rows are kept in the shared TransferEventList,
 * so a recreated view reuses them. A fetch runs when that cache is empty, or when onResume finds
 * the stored "transfers_active_account_changed" flag set; that flag is cleared before each fetch.
 * TransfersAsyncTask reads the active account, asks Stripe for its transfers in the background,
 * sorts them and inserts divider rows, then on the UI thread refills both the cache and the
 * adapter's list. Tapping a non-divider row opens the detail screen for that transfer.
 */
package co.obvolio.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.obvolio.R;
import co.obvolio.adapter.TransfersAdapter;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.TransferEvent;
import co.obvolio.model.stripe.TransferEventList;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.TransferDetailsActivity;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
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
import java.util.List;
import java.util.Map;

public class TransfersFragment extends ListFragment implements AdapterView.OnItemClickListener {
    private static String TAG = TransfersFragment.class.getSimpleName();
    /**
     * Backing list of the adapter, holding transfer rows and month divider rows; it is mutated in
     * place and never replaced, so the adapter keeps seeing it.
     */
    private List<TransferEvent> mTransferList;
    private TransfersAdapter mTransfersAdapter;

    /**
     * Progress bar taken from the activity's layout, not from this fragment's own view.
     */
    LinearLayout HeaderProgress;

    public TransfersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Created here because onViewCreated, which runs next, hands this list to the adapter.
        mTransferList = new ArrayList<>();
        View rootView = inflater.inflate(R.layout.fragment_transfers, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Searched in the activity's view hierarchy, so the activity layout must contain
        // R.id.HeaderProgress.
        HeaderProgress = (LinearLayout) getActivity().findViewById(R.id.HeaderProgress);
        // An empty cache means no load has completed, or the last one failed or found nothing; any
        // of these triggers a new fetch.
        if (TransferEventList.getInstance().isEmpty()) {
            HeaderProgress.setVisibility(View.VISIBLE);
            mTransfersAdapter = new TransfersAdapter(getActivity().getBaseContext(), mTransferList);
            this.getListView().setAdapter(mTransfersAdapter);
            this.getListView().setOnItemClickListener(this);
            mTransferList.clear();
            // Cleared before loading so that onResume, which runs after this, does not start a
            // second fetch for the same account.
            PreferenceUtils.getInstance(getActivity()).storeBoolean("transfers_active_account_changed", false);
            //checks if  theres internet connection
            if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                TransfersAsyncTask transfersAsyncTask = new TransfersAsyncTask();
                      transfersAsyncTask.execute();
            } else {
                HeaderProgress.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.error_network_connection, Toast.LENGTH_LONG).show();
            }
        } else {
            // The cache already holds sorted rows with dividers, so they are copied as they are,
            // without a network call.
            mTransfersAdapter = new TransfersAdapter(getActivity().getBaseContext(), mTransferList);
            this.getListView().setAdapter(mTransfersAdapter);
            this.getListView().setOnItemClickListener(this);
            mTransferList.clear();
            mTransferList.addAll(TransferEventList.getInstance().getList());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        /** gets the side drawer and current position**/
        ((MainActivity) getActivity()).selectMenu(5);
        ((MainActivity) getActivity()).setCurrentPosition(5);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Uses the same index 5 as the drawer selection above, so the title matches the selected
        // drawer entry.
        UIUtils.setActionBarTypeface(activity, activity.getSupportActionBar(), getResources().getStringArray(R.array.nav_drawer_items)[5]);


        // Set elsewhere when the active account changes; the cached rows belong to the old
        // account, so the cache, the list and the view are all emptied before a fresh fetch.
        if (PreferenceUtils.getInstance(getActivity()).getBoolean("transfers_active_account_changed")) {
            HeaderProgress.setVisibility(View.VISIBLE);
            PreferenceUtils.getInstance(getActivity()).storeBoolean("transfers_active_account_changed", false);
            TransferEventList.getInstance().clear();
            mTransferList.clear();
            mTransfersAdapter.notifyDataSetChanged();
            //checks if  theres internet connection
            if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                TransfersAsyncTask transfersAsyncTask = new TransfersAsyncTask();
                transfersAsyncTask.execute();
            } else {
                HeaderProgress.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.error_network_connection, Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppLog.d(TAG, "onItemClick", "click");

        // The position indexes mTransferList directly, and divider rows occupy positions too, so
        // they are skipped here.
        TransferEvent transfer = mTransferList.get(position);
        if (!transfer.isDividerToken()) {
            Intent intent = new Intent(getActivity().getBaseContext(), TransferDetailsActivity.class);
            AccountsService accountsService = new AccountsService();
            // The account is looked up when the row is tapped; its id and service, along with the
            // transfer id, are passed as extras to TransferDetailsActivity.
            ApplicationAccount activeAccount = accountsService.getActiveAccount();
            intent.putExtra("accountId", activeAccount.getId());
            intent.putExtra("transferId", transfer.getId());
            intent.putExtra("service", activeAccount.getService());
            Activity activity = getActivity();
            activity.startActivity(intent);
            UIUtils.overrideActivityTransition(activity);
        }
    }

    private class TransfersAsyncTask extends AsyncTask<Void, Void, List<TransferEvent>> {
        private boolean multiAccountToken = false;

        // show the message error
        private void showMessage(final int ex) {
            // Runs on the background thread, so each toast is posted to the UI thread. A
            // NullPointerException from getActivity() after the fragment is detached is caught and
            // only printed.
            try {
                // Code 0 means a connection error and code 5 means no transfers were found; every
                // other code, including 1 to 4 from the catch blocks below, shows the generic
                // error.
                if (ex == 0)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.error_network_connection, Toast.LENGTH_LONG).show();
                        }
                    });
                else if (ex == 5)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.transfers_no_found, Toast.LENGTH_LONG).show();
                        }
                    });
                else getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                    }
                });

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            HeaderProgress.setVisibility(View.VISIBLE);
        }


        @Override
        protected void onPostExecute(List<TransferEvent> s) {
            // Runs on the UI thread; the cache is always cleared, but it is refilled only when the
            // result is non-empty.
            HeaderProgress.setVisibility(View.GONE);
            TransferEventList.getInstance().clear();
            if (s.size() != 0)
                TransferEventList.getInstance().addAll(s);
            // The adapter wraps mTransferList, which is refilled here on the UI thread from the
            // background result before notifying.
            mTransferList.clear();
            mTransferList.addAll(s);
            mTransfersAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected List<TransferEvent> doInBackground(Void... params) {
            AccountsService mAccountService = new AccountsService();
            ApplicationAccount mActiveAccount = mAccountService.getActiveAccount();
            Calendar trDate = Calendar.getInstance();
            List<TransferEvent> tempTransferList = new ArrayList<TransferEvent>();
            // Built off the UI thread; onPostExecute copies it into the adapter's list.
            List<TransferEvent> mTransferList = new ArrayList<TransferEvent>();

            AppLog.d(TAG, "TransfersAsyncTask", "loadTransfers");

            // Only Stripe accounts are fetched; for any other service the list stays empty and the
            // method ends at the "no transfers" message below.
            if (mActiveAccount.getService().equals(ServiceType.STRIPE.name())) {
                String key = mActiveAccount.getAccessToken();
                Map<String, Object> rangeDate = new HashMap<String, Object>();
                // Lower bound of the range as epoch seconds, 365 days back, cast to int.
                rangeDate.put("gte", (int) (DateUtils.getDayInPast(365).getTime() / 1000L));
                Map<String, Object> transferParams = new HashMap<String, Object>();
                transferParams.put("date", rangeDate);
                // The request asks for at most 100 transfers, and only this one page is read.
                transferParams.put("limit", 100);

                // Sets the static key used by the Stripe library, so the call below authenticates
                // with the active account's access token.
                Stripe.apiKey = key;
                List<Transfer> trList;
                Transfer transfer = new Transfer();
                TransferCollection transferCollection;
                //Recurrent transfer call
                try {
                    transferCollection = transfer.all(transferParams);
                    transfer.all(transferParams);

                } catch (AuthenticationException e) {
                    e.printStackTrace();
                    // Each failure returns an empty list, which makes onPostExecute empty the
                    // view; only code 0 below gets its own message.
                    showMessage(1);
                    // The list is emptied and returned, so onPostExecute clears the cached
                    // TransferEventList as well.
                    mTransferList.clear();
                    return mTransferList;
                } catch (InvalidRequestException e) {
                    e.printStackTrace();
                    showMessage(2);
                    mTransferList.clear();
                    return mTransferList;
                } catch (APIConnectionException e) {
                    e.printStackTrace();
                    showMessage(0);
                    mTransferList.clear();
                    return mTransferList;
                } catch (CardException e) {
                    e.printStackTrace();
                    showMessage(3);
                    mTransferList.clear();
                    return mTransferList;
                } catch (APIException e) {
                    e.printStackTrace();
                    showMessage(4);
                    mTransferList.clear();
                    return mTransferList;
                }

                trList = transferCollection.getData();
                int size = trList.size();

                //Inner loop to fill the transfers
                for (int i = 0; i < size; i++) {
                    TransferEvent transferEvent = new TransferEvent();
                    transfer = trList.get(i);
                    transferEvent.setId(transfer.getId());
                    transferEvent.setAmount(transfer.getAmount());
                    transferEvent.setCurrency(transfer.getCurrency());
                    transferEvent.setStatus(transfer.getStatus());
                    transferEvent.setDate(transfer.getDate());
                    transferEvent.setDividerToken(false);
                    // Stripe dates are epoch seconds; the shared Calendar turns them into a
                    // zero-based month, so the +1 stores months as 1 to 12.
                    trDate.setTimeInMillis(transfer.getDate() * 1000L);
                    transferEvent.setMonth(trDate.get(Calendar.MONTH) + 1);
                    transferEvent.setYear(trDate.get(Calendar.YEAR));
                    tempTransferList.add(transferEvent);
                }
                mTransferList.addAll(tempTransferList);

            }


            // No rows means no dividers are built, and returning here also keeps the header step
            // below from reading index 0 of an empty list.
            if (mTransferList.size() == 0) {
                showMessage(5);
                return mTransferList;
            }
            // rhs is compared to lhs, so the newest date comes first; if a date is null, the
            // caught exception leaves the result at 1.
            Collections.sort(mTransferList, new Comparator<TransferEvent>() {
                @Override
                public int compare(TransferEvent lhs, TransferEvent rhs) {
                    int ret = 1;
                    try {
                        ret = rhs.getDate().compareTo(lhs.getDate());
                    } catch (NullPointerException e) {
                    }
                    return ret;
                }
            });
            // Walks from the second-to-last row up to the top, comparing each row with the one
            // below it by month number. When the months differ, a divider for the lower row's
            // month, carrying the count of its run, is inserted between them. Inserting at i+1
            // leaves the indices of the rows still to be visited unchanged. Example: [Mar a, Mar
            // b, Feb c] gives a Feb divider with count 1 at index 2, and count reaches 2 for
            // March.
            int lastPos = mTransferList.size() - 1;
            int count = 1;
            for (int i = lastPos - 1; i >= 0; i--) {
                if (mTransferList.get(i).getMonth() == mTransferList.get(i + 1).getMonth()) {
                    count++;
                } else {
                    TransferEvent temp = new TransferEvent();
                    temp.setDividerToken(true);
                    temp.setMonth(mTransferList.get(i + 1).getMonth());
                    temp.setYear(mTransferList.get(i + 1).getYear());
                    temp.setCount(count);
                    count = 1;
                    mTransferList.add(i + 1, temp);
                }
            }
            // The loop never adds a divider above the first row, so this one is added for the top
            // month with the final count. Continuing the example, the result is [Mar(2), a, b,
            // Feb(1), c]; a single transfer gets one divider with count 1.
            TransferEvent temp = new TransferEvent();
            temp.setMonth(mTransferList.get(0).getMonth());
            temp.setYear(mTransferList.get(0).getYear());
            temp.setDividerToken(true);
            temp.setCount(count);
            mTransferList.add(0, temp);

            return mTransferList;
        }

    }

}
