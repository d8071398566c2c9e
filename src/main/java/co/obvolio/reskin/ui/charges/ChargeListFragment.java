/*
 * Lists the active account's charges from the local Sugar ORM store, newest first, and lets the
 * user search, refresh, page and open them. A single list, mTransactionList, is created in
 * onViewCreated and shared with ChargesAdapter and with the CardViewSeparator that draws the
 * cards. Every loader clears and refills that list and then asks cardView to redraw.
 * LoadTransactions reads all of the account's records, SearchTransactionsSafeAsync reads a
 * filtered set, and updateData fetches from the server through CollectDataAsync before calling
 * LoadTransactions. Between onResume and onPause the fragment observes the application's shared
 * observable and reloads whenever it is notified.
 */
package co.obvolio.reskin.ui.charges;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.obvolio.Constants;
import co.obvolio.ControlApplication;
import co.obvolio.R;
import co.obvolio.async.CollectDataAsync;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.reskin.ui.views.CardViewSeparator;
import co.obvolio.reskin.ui.views.CardViewSeparatorListener;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.utils.AccountUtils;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChargeListFragment extends Fragment implements Observer, SwipeRefreshLayout.OnRefreshListener, CardViewSeparatorListener {

    private static String TAG = "ChargeListFragment";

    View rootView;
    private boolean afterPause = false;
    private SwipeRefreshLayout mSwipeRefresh;
    private MainActivity mActivity;

    /**
     * Shared by reference with mChargesAdapter and cardView, so it is cleared and refilled in
     * place rather than replaced.
     */
    private List<TransactionEvent> mTransactionList;
    private ChargesAdapter mChargesAdapter;
    private ControlApplication controlApplication;
    /**
     * Holds the current search term after -, +, ^, : and commas are stripped;
     * SearchTransactionsSafeAsync reads it and may rewrite it for amount searches.
     */
    private String mSearchStr;
    EditText txtSearch;
    /**
     * The request code that onActivityResult checks before reloading.
     */
    public static final int DIALOG_FRAGMENT = 1;
    private ScrollView container;
    private CardViewSeparator cardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_charge_list, container, false);
        mActivity = (MainActivity) getActivity();
        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeRefresh.setOnRefreshListener(this);
        UIUtils.styleSwipeRefresh(mSwipeRefresh, true);
        // Set up the search interface
        txtSearch = (EditText) rootView.findViewById(R.id.txtSearch);
        txtSearch.setCompoundDrawables(null, null, new IconDrawable(getActivity(),
                FontAwesomeIcons.fa_search).colorRes(R.color.dark_blue_background).actionBarSize(), null);
        // Hides the keyboard when Enter is pressed
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an Enter key event is consumed; editor actions that arrive without a
                // KeyEvent return false and keep their default handling.
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    // Hide the keyboard
                    InputMethodManager in = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                }
                return false;
            }
        });
        // This is called whenever the search term changes
        txtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The character class removes -, +, ^, : and commas, so "1,250.00" becomes
                // "1250.00". The cleaned length then picks the action: two or more characters
                // start a search, zero reloads the full list, and a single character leaves the
                // list unchanged.
                mSearchStr = s.toString().replaceAll("[-+^:,]","");
                // Track the search term
                HashMap<String, Object> params = new HashMap<>();
                params.put("Search Term", mSearchStr);
                // The analytics event is sent on every change, including when the field is
                // cleared.
                AnalyticsUtils.trackEvent("Searched","Charge List", params);
                // When length is greater than 1, initiate search
                if (mSearchStr.length() > 1)
                    new SearchTransactionsSafeAsync().execute();
                else if (mSearchStr.length() == 0)
                    LoadTransactions();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Auto Generated - NO IMPLEMENTATION
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Auto Generated - NO IMPLEMENTATION
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dashboard_menu, menu);

        MenuItem actionNewTransaction = menu.findItem(R.id.action_transaction_new);
        actionNewTransaction.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_credit_card)
                .colorRes(R.color.action_bar_item)
                .actionBarSize());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;

        // Only the new-transaction item is handled here. It needs a network connection; without
        // one a toast is shown, and the item still counts as handled.
        if (item.getItemId() == R.id.action_transaction_new) {
            AnalyticsUtils.trackEvent(getString(R.string.action_click), getString(R.string.event_new_transaction));
            if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                newTransaction();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_no_internet_transaction),
                        Toast.LENGTH_LONG).show();

            }
        } else {
            b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    private void updateData() {

        try {

            // Callers set the paging flag on TransactionEventService (setFirstPage or
            // setNoFirstPage) before calling this.
            CollectDataAsync task = new CollectDataAsync(mActivity, AccountsService.getActiveAccount(), 30, true, false);

            task.setListener(new CollectDataAsync.CollectDataAsyncListener() {
                @Override
                public void onCollectComplete(ApplicationAccount acc) {
                    // On completion the pull-to-refresh indicator is stopped and the list is
                    // rebuilt from the local store.
                    mSwipeRefresh.setRefreshing(false);
                    LoadTransactions();
                }
            });

            task.execute();

        } catch (Exception e) {
            // Only failures raised while building or starting the task land here; the indicator is
            // stopped so it is not left running.
            mSwipeRefresh.setRefreshing(false);
            AppLog.e(TAG, "getTransactions", e.getMessage());
        }
    }

    private void updateTransactions() {

        // update transaction list, if a new charge notification was received or if an active account was changed while the App
        // was active or not
        boolean pending_charge = PreferenceUtils.getInstance(mActivity).getBoolean("pending_charge_notifications");
        boolean active_account = PreferenceUtils.getInstance(mActivity).getBoolean("transactions_active_account_changed");

        // Either flag forces a server fetch from the first page. Both flags are cleared first, so
        // each notification or account switch triggers one fetch; with neither set, the list is
        // only reloaded locally.
        if (pending_charge || active_account) {

            PreferenceUtils.getInstance(mActivity).storeBoolean("pending_charge_notifications", false);
            PreferenceUtils.getInstance(mActivity).storeBoolean("transactions_active_account_changed", false);

            TransactionEventService.setFirstPage();
            updateData();

        } else
            LoadTransactions();
    }

    @Override
    public void onRefresh() {

        if (ConnectionUtils.isConnectedToInternet(mActivity)) {
            ApplicationAccount account = AccountsService.getActiveAccount();
            // The account's local records are deleted before fetching, so the list is rebuilt only
            // from what the server returns.
            TransactionEventService.deleteByAccountId(account.getId());
            TransactionEventService.setFirstPage();

            updateData();

        } else {
            // Without a connection, nothing is deleted and the indicator started by the swipe is
            // stopped.
            mSwipeRefresh.setRefreshing(false);
            Toast.makeText(mActivity, getResources().getString(R.string.error_no_internet),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.selectMenu(4);
        mActivity.setCurrentPosition(4);
        AppLog.d(TAG, "onResume", "start");
        String title = getResources().getString(R.string.title_charges);
        UIUtils.setActionBarTitleCentered(mActivity, mActivity.getSupportActionBar(), title, false,true);
        AnalyticsUtils.trackView("Charge List");

        // GLOBAL - OBSERVER
        controlApplication = (ControlApplication) mActivity.getApplication();
        // Registered on each resume and removed in onPause, so notifications reload the list only
        // while the fragment is resumed.
        controlApplication.getObserver().addObserver(this);
        // Load and update transactions list when the View is open
        updateTransactions();
    }

    public void newTransaction() {

        // Both branches open the same screen; development mode only adds a log line.
        if (Constants.DEV) {

            AppLog.d(TAG, "newTransaction", "Application in DEVELOPMENT mode");

            showNewTransactionDialog();

        } else {

            showNewTransactionDialog();

        }
    }

    private void showNewTransactionDialog() {

        // The new-charge screen opens only for users whose email is confirmed; other users get a
        // toast instead.
        if (!AccountUtils.isNotConfirmedUser(mActivity)) {
            Intent intent = new Intent(mActivity, NewChargeActivity.class);
            mActivity.startActivity(intent);
        }else {
            String message = mActivity.getString(R.string.error_email_unconfirmed);
            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
        }

    }
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // This runs after onCreateView and before onResume, so cardView and the shared list exist
        // before updateTransactions first loads data.
        container = (ScrollView) rootView.findViewById(R.id.cardViewContainer);
        mTransactionList = new ArrayList<>();
        mChargesAdapter = new ChargesAdapter(mActivity.getBaseContext(), mTransactionList);
        // The CardViewSeparator gets the same list object, and this fragment as its listener for
        // item clicks and load-more clicks.
        cardView = new CardViewSeparator(mActivity,(ArrayList)mTransactionList, container,this);
    }


    @Override
    public void onItemClick(int index){
        // index is a position in mTransactionList, so it refers to whatever the last load or
        // search left there.
        TransactionEvent transaction = mTransactionList.get(index);

        Intent intent = new Intent(getActivity().getBaseContext(), TransactionDetailsActivity.class);
        intent.putExtra("accountId", transaction.getAccountId());
        intent.putExtra("transactionId", transaction.getTransactionId());
        intent.putExtra("service", transaction.getService());
        Activity activity = getActivity();
        // The details screen is started from the host activity with request code 1, the same value
        // as DIALOG_FRAGMENT.
        activity.startActivityForResult(intent, 1);
        UIUtils.overrideActivityTransition(activity);
    }

    @Override
    public void onItemClickObject(Object obj){

    }

    @Override
    public void onLoadMoreClick(View view) {
        // Swaps the load-more label for its progress bar and then fetches again with the
        // first-page flag cleared, so the fetch is not a first-page fetch.
        TextView textView = (TextView) view.findViewById(R.id.txtLoadMore);
        ProgressBar loadMoreProgress = (ProgressBar) view.findViewById(R.id.loadMoreProgress);

        textView.setVisibility(View.GONE);
        loadMoreProgress.setVisibility(View.VISIBLE);

        TransactionEventService.setNoFirstPage();
        updateData();
    }
    // INTERFACE
    @Override
    public void update(Observable observable, final Object data) {
        try {
            // The reload is posted to the UI thread because it touches the shared list and the
            // views. The list is cleared here, and LoadTransactions clears it again when an active
            // account exists.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTransactionList.clear();
                    LoadTransactions();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        afterPause = true;
        if (controlApplication != null) {
            // This pairs with addObserver in onResume; the null check covers a pause that comes
            // before any resume has set controlApplication.
            controlApplication.getObserver().deleteObserver(this);
        }
        super.onPause();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.v(TAG, "onActivityResult", "started");
        // Only DIALOG_FRAGMENT with RESULT_OK reloads. The list and the adapter are emptied first
        // and then refilled from the local store.
        switch (requestCode) {
            case DIALOG_FRAGMENT:
                if (resultCode == Activity.RESULT_OK) {
                    mTransactionList.clear();
                    mChargesAdapter.notifyDataSetChanged();
                    LoadTransactions();
                }
                break;
        }
    }
    private void LoadTransactions() {
        AppLog.v(TAG, "LoadTransactions", "");
        Select<TransactionEvent> select = Select.from(TransactionEvent.class);
        ApplicationAccount account = AccountsService.getActiveAccount();
        // With no active account, nothing is queried and the list keeps its current contents.
        if (account != null) {
            select.where("account_id = ?", new String[]{String.valueOf(account.getId())});
            // The query runs on the calling thread and orders by date_time descending, newest
            // first.
            List<TransactionEvent> list = select.orderBy("date_time desc").list();
            mTransactionList.clear();
            mTransactionList.addAll(list);
            // Clearing a non-empty search box fires afterTextChanged with an empty term, which
            // calls LoadTransactions once more. That second pass finds the box empty and stops, so
            // the list ends up unfiltered.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (txtSearch.getText().length() > 0) {
                        txtSearch.setText("");
                    }
                    cardView.updateView((ArrayList) mTransactionList);

                }

            });
        }
    }


    /**
     * call builds a SQL where clause from mSearchStr on a background thread, and onSuccess shows
     * the results through the shared list.
     */
    private class SearchTransactionsSafeAsync extends SafeAsyncTask<List<TransactionEvent>> {

        @Override
        protected void onPreExecute() throws Exception {
            // This runs on the UI thread and empties the list that is shared with the view before
            // the results arrive.
            mTransactionList.clear();
            cardView.updateView((ArrayList) mTransactionList);
        }

        @Override
        public List<TransactionEvent> call() throws Exception {
            ApplicationAccount account = AccountsService.getActiveAccount();
            AppLog.i("SearchTransactionsFragment", "SearchTransactionsSafeAsync.call", "mSearchStr: " + mSearchStr);

            // There are four status flags, at most one of them true, plus flags for a last-four
            // number and for an amount; together they pick one of the query forms below.
            Boolean
                    appr,
                    decl,
                    prea,
                    refu,
                    isNumber = Boolean.valueOf(false),
                    isAmount = Boolean.valueOf(false);
            appr = decl = prea = refu = Boolean.valueOf(false);

            String approved = "approved",
                    declined = "declined",
                    preauthorized = "preauthorized",
                    refunded = "refunded",
                    accountId = String.valueOf(account.getId()),
                    query = "",
                    search_str = "";

            List<TransactionEvent> transactionEvents;
            Select<TransactionEvent> select = Select.from(TransactionEvent.class);

            // Checks to see if search is last four or amount
            try {
                // A term of exactly four characters that parses as a long is treated as a card's
                // last four digits, for example "1234".
                Long.parseLong(mSearchStr);
                if (mSearchStr.length() == 4)
                    isNumber = true;
            } catch (NumberFormatException e) {
            }
            // Checks if the search term is an amount
            try {
                // Any text that Float.parseFloat accepts sets isAmount, including forms such as
                // "1e5" or "NaN", even when the term is also a last-four number. isNumber is
                // checked first when the query is chosen, so the last-four form wins.
                Float.parseFloat(mSearchStr);
                Pattern p = Pattern.compile("\\d+(\\.\\d{1,2})?");
                Matcher m = p.matcher(mSearchStr);
                isAmount = true;
                // For amounts that are not last-four numbers, the dot is removed and leading zeros
                // are dropped unless only zeros remain: "12.50" becomes "1250", "0.99" becomes
                // "99" and "0.00" becomes "0".
                if (m.find() && !isNumber) {
                    mSearchStr = mSearchStr.replace(".","");
                    mSearchStr = mSearchStr.replaceFirst("^0+(?!$)", "");
                }
            } catch (NumberFormatException e) {
            }
            // A term of four or more characters that is a substring of a status word sets that
            // status, for example "decl" or "refund". If several words match, the later check
            // wins.
            if (mSearchStr.length() >= 4) {
                // Checks for words that match status options
                if (approved.contains(mSearchStr.toLowerCase())) {
                    appr = true;
                    decl = false;
                    prea = false;
                    refu = false;
                }
                if (declined.contains(mSearchStr.toLowerCase())) {
                    appr = false;
                    decl = true;
                    prea = false;
                    refu = false;
                }
                if (preauthorized.contains(mSearchStr.toLowerCase())) {
                    appr = false;
                    decl = false;
                    prea = true;
                    refu = false;
                }
                if (refunded.contains(mSearchStr.toLowerCase())) {
                    appr = false;
                    decl = false;
                    prea = false;
                    refu = true;
                }
            }
            // search_str matches anywhere in a column, while startsWith matches only from the
            // start; the amount query uses startsWith for the amount columns.
            search_str = "%" + mSearchStr + "%";
            String startsWith = mSearchStr + "%";
            // The multi-use case
            query = "account_id = ? and (lower(transaction_id) like ? or lower(card_type) like ? or lower(failed_message) like ? or lower(card_name) like ? or lower(card_country) like ?";
            // The base clause leaves its parenthesis open. Each status branch below appends one
            // more OR condition before closing it, and the default branch just closes it.
            String[] queryStrings = new String[]{accountId, search_str.toLowerCase(), search_str.toLowerCase(), search_str.toLowerCase(), search_str.toLowerCase(), search_str.toLowerCase()};

            // Here for the specific cases
             if (isNumber) {
                // The last-four and amount forms replace the base clause and its arguments
                // entirely instead of extending them.
                query = "account_id = ? and last_four = ?";
                queryStrings = new String[]{accountId, mSearchStr};
            }else if (isAmount) {
                 query = "account_id = ? and (amount like ? or amount_balance like ? or transaction_id like ?)";
                 // For example, "12.50" (now "1250") matches an amount or amount_balance starting
                 // with 1250, or a transaction_id containing 1250.
                 queryStrings = new String[]{accountId, startsWith.toLowerCase(), startsWith.toLowerCase(), search_str.toLowerCase()};
             }else if (appr) {
                // A status term still matches the text columns too, because its condition is ORed
                // inside the same parenthesis that follows account_id.
                query += " or (approved = 1 and (refunded = 0 and declined = 0 and disputed = 0 and failed = 0 and capture = 1)))";
            } else if (decl) {
                query += " or declined = 1)";
            } else if (prea) {
                query += " or (capture = 0 and refunded = 0 and failed = 0 and declined = 0))";
            } else if (refu) {
                query += " or refunded = 1)";
            }
            else {
                query += ")";
            }

            select.where(query, queryStrings);
            transactionEvents = select.orderBy("date_time desc").list();
            return transactionEvents;
        }

        @Override
        protected void onSuccess(final List<TransactionEvent> t) throws Exception {
            AppLog.i("SearchTransactionsFragment", "SearchTransactionsSafeAsync.onSuccess", "onSuccess: " + t.size());
            // Fills the list that onPreExecute emptied with the results and redraws the cards.
            mTransactionList.clear();
            mTransactionList.addAll(t);
            cardView.updateView((ArrayList)mTransactionList);

        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Errors are only logged, and the list stays empty as onPreExecute left it.
            AppLog.e("SearchTransactionsFragment", "SearchTransactionsSafeAsync.onException", "exception: " + e.getMessage());
        }
    }

}
