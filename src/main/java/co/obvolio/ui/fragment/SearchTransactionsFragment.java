/*
 * Searches the active account's stored transactions as the user types and shows the matches newest
 * first. Each edit that leaves more than one character, after removing -, +, ^, : and commas,
 * starts a LoadTransactionsSafeAsync. Its call() treats the term as a four-digit card ending, an
 * amount or free text (optionally matching a status word), and builds a parameterised where clause
 * for it. onSuccess refills, in place, the list the adapter was built on, and a tap on a row opens
 * TransactionDetailsActivity for that row. mSearchStr is the state shared between the text watcher
 * and the task.
 */
package co.obvolio.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.adapter.TransactionsAdapter;
import co.obvolio.async.SafeAsyncTask;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.utils.AnalyticsUtils;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.UIUtils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchTransactionsFragment extends ListFragment
        implements AdapterView.OnItemClickListener {
    /**
     * Cached in onActivityCreated so the editor listener can reach the input method service.
     */
    private Activity mActivity;
    private View mRootView;
    private TransactionsAdapter mTransactionsAdapter;
    /**
     * Created once and handed to the adapter; later results are copied into this same object
     * rather than replacing it, so item positions here match the rows shown.
     */
    private List<TransactionEvent> mTransactionList;
    /**
     * Written by the text watcher and then read, and for amounts rewritten, by the background
     * task.
     */
    private String mSearchStr;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_search_transactions, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();

        mTransactionList = new ArrayList<>();

        mTransactionsAdapter = new TransactionsAdapter(getActivity().getBaseContext(),
                mTransactionList);

        // The fragment itself handles row taps through onItemClick.
        getListView().setAdapter(mTransactionsAdapter);
        getListView().setOnItemClickListener(this);

        final EditText txtSearch = (EditText) mRootView.findViewById(R.id.txtSearch);

        final IconDrawable searchIcon = new IconDrawable(getActivity(),
                FontAwesomeIcons.fa_search)
                .colorRes(R.color.dark_blue_background)
                .actionBarSize();

        txtSearch.setCompoundDrawables(null, null, searchIcon, null);

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int id, final KeyEvent event) {
                boolean handled = false;
                // Only an Enter key event counts; editor actions that arrive with a null event
                // fall through and return false, leaving default handling in place.
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    final InputMethodManager in =
                            (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Returning true after hiding the keyboard consumes the Enter key, so
                    // searching relies on the text watcher rather than on submitting.
                    in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    handled = true;
                }
                return handled;
            }
        });

        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Example: "12,50" becomes "1250" before the length test.
                mSearchStr = s.toString().replaceAll("[-+^:,]", "");
                // Single characters are ignored, so typing "a" runs no query, but "ab" does.
                if (mSearchStr.length() > 1) {
                    new LoadTransactionsSafeAsync().execute();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).selectMenu(2);
        ((MainActivity) getActivity()).setCurrentPosition(2);

        // Index 2 must stay in step with the menu position selected above, and the host must be a
        // MainActivity.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        UIUtils.setActionBarTypeface(activity, activity.getSupportActionBar(),
                getResources().getStringArray(R.array.nav_drawer_items)
                        [2]);

        AnalyticsUtils.trackView(getActivity().getApplication(),
                getString(R.string.view_search));
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        // Assumes the list still holds the rows the adapter last drew.
        final TransactionEvent transaction = mTransactionList.get(position);

        final Intent intent =
                new Intent(getActivity().getBaseContext(), TransactionDetailsActivity.class);
        intent.putExtra("accountId", transaction.getAccountId());
        intent.putExtra("transactionId", transaction.getTransactionId());
        intent.putExtra("service", transaction.getService());

        final Activity activity = getActivity();
        activity.startActivity(intent);
        UIUtils.overrideActivityTransition(activity);
    }

    /**
     * Runs the query off the main thread; the pre-execute and result hooks touch the activity's
     * action bar progress indicator.
     */
    private class LoadTransactionsSafeAsync extends SafeAsyncTask<List<TransactionEvent>> {
        @Override
        protected void onPreExecute() throws Exception {
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        public List<TransactionEvent> call() throws Exception {
            final ApplicationAccount account = AccountsService.getActiveAccount();

            AppLog.i("SearchTransactionsFragment", "LoadTransactionsSafeAsync.call",
                    "mSearchStr: " + mSearchStr);

            List<TransactionEvent> transactions;
            Boolean approved = false;
            Boolean declined = false;
            Boolean preauthorized = false;
            Boolean refunded = false;
            final String appr = "approved";
            final String decl = "declined";
            final String prea = "preauthorized";
            final String refu = "refunded";

            // Every query branch binds this as its first parameter, so results never cross
            // accounts.
            final String accountId = String.valueOf(account.getId());
            final Select<TransactionEvent> select = Select.from(TransactionEvent.class);
            String query;
            Boolean isNumber = false;
            String searchStrings[];

            // A four-digit number is treated as the card's last four digits
            try {
                Long.parseLong(mSearchStr);
                // Example: "4242" sets isNumber; "42424" parses but is five digits, so it falls to
                // the amount case.
                isNumber = mSearchStr.length() == 4;
            } catch (NumberFormatException e) {
                isNumber = false;
            }

            Boolean isAmount = false;
            // Any other number is treated as an amount; dots and leading zeros are stripped
            try {
                // A four-digit number also parses here, but the isNumber branch below is tested
                // first, so it still searches by card ending.
                Float.parseFloat(mSearchStr);
                isAmount = true;
                Pattern p = Pattern.compile("\\d+(\\.\\d{1,2})?");
                Matcher m = p.matcher(mSearchStr);
                // Stripping is skipped for card endings. Example: "12.50" becomes "1250", and
                // "0.99" becomes "099" and then "99".
                if (!isNumber && m.find()) {
                    mSearchStr = mSearchStr.replace(".", "");
                    // The lookahead keeps the final character, so "000" reduces to "0" rather than
                    // an empty string.
                    mSearchStr = mSearchStr.replaceFirst("^0+(?!$)", "");
                }
            } catch (NumberFormatException e) {
                isAmount = false;
            }

            // A term matches a status word when it is a substring of that word, so "decl" or
            // "lined" selects declined. Each block resets the other flags, so a later match
            // overrides an earlier one.
            if (mSearchStr.length() >= 4) {
                if (appr.contains(mSearchStr.toLowerCase())) {
                    approved = true;
                    declined = false;
                    preauthorized = false;
                    refunded = false;
                }
                if (decl.contains(mSearchStr.toLowerCase())) {
                    approved = false;
                    declined = true;
                    preauthorized = false;
                    refunded = false;
                }
                if (prea.contains(mSearchStr.toLowerCase())) {
                    approved = false;
                    declined = false;
                    preauthorized = true;
                    refunded = false;
                }
                if (refu.contains(mSearchStr.toLowerCase())) {
                    approved = false;
                    declined = false;
                    preauthorized = false;
                    refunded = true;
                }
            }

            // searchStr matches anywhere in a column, while startsWithStr only matches column
            // values that begin with the term.
            final String searchStr = "%" + mSearchStr + "%";
            final String startsWithStr = mSearchStr + "%";

            if (isNumber) {

                query = "account_id = ? and last_four = ?";
                searchStrings = new String[2];
                searchStrings[0] = accountId;
                searchStrings[1] = mSearchStr;

            } else if (isAmount) {
                // Example: "12.5" was reduced to "125", so amount and balance must start with
                // "125", while transaction_id may merely contain it.
                query = "account_id = ? and (amount like ? or amount_balance like ? or " +
                        "transaction_id like ?)";
                searchStrings = new String[4];
                searchStrings[0] = accountId;
                searchStrings[1] = startsWithStr.toLowerCase();
                searchStrings[2] = startsWithStr.toLowerCase();
                searchStrings[3] = searchStr.toLowerCase();
            } else {
                // The opening parenthesis is left unclosed here; each status suffix below supplies
                // the closing one, so any change must keep them balanced.
                query = "account_id = ? and (lower(transaction_id) like ? or lower(card_type) " +
                        "like ? or lower(failed_message) like ? or lower(card_name) like ? or " +
                        "lower(card_country) like ?";

                searchStrings = new String[6];
                searchStrings[0] = accountId;
                searchStrings[1] = searchStr.toLowerCase();
                searchStrings[2] = searchStr.toLowerCase();
                searchStrings[3] = searchStr.toLowerCase();
                searchStrings[4] = searchStr.toLowerCase();
                searchStrings[5] = searchStr.toLowerCase();

                // Status matches are joined with "or", so they widen the text search rather than
                // filter it. Example: "approved" returns rows whose text fields contain it plus
                // every captured approved row with no refund, decline, dispute or failure.
                if (approved) {
                    query += " or (approved = 1 and (refunded = 0 and declined = 0 " +
                            "and disputed = 0 and failed = 0 and capture = 1)))";
                } else if (declined) {
                    query += " or declined = 1)";
                } else if (preauthorized) {
                    query += " or (capture = 0 and refunded = 0 and failed = 0 " +
                            "and declined = 0))";
                } else if (refunded) {
                    query += " or refunded = 1)";
                } else {
                    query += ")";
                }
            }

            // Newest transactions come first.
            transactions = select.where(query, searchStrings).orderBy("date_time desc").list();
            return transactions;
        }

        @Override
        protected void onSuccess(final List<TransactionEvent> t) throws Exception {
            AppLog.i("SearchTransactionsFragment", "LoadTransactionsSafeAsync.onSuccess",
                    "onSuccess: " + t.size());
            // Clearing and refilling in place keeps the adapter's reference valid before it is
            // told to redraw.
            mTransactionList.clear();
            mTransactionList.addAll(t);
            mTransactionsAdapter.notifyDataSetChanged();

            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportProgressBarIndeterminateVisibility(false);
        }

        /**
         * On failure the previous results stay on screen; only the progress indicator is hidden
         * and the message is logged.
         */
        @Override
        protected void onException(final Exception e) throws RuntimeException {
            ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
            AppLog.e("SearchTransactionsFragment", "LoadTransactionsSafeAsync.onException",
                    "exception: " + e.getMessage());
        }
    }
}
