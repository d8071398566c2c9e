/*
 * Keeps payment transactions as locally stored TransactionEvent rows and fills that store from
 * Stripe charges. Query methods filter rows by status flag columns (approved, declined, failed,
 * refunded, disputed, capture), by a date_time range and usually by the account from
 * AccountsService.getActiveAccount(), returning counts, row lists or AggregationByDay summaries.
 * Collection methods fetch one page of charges, convert each with
 * TransactionEventUtils.fromCharge, delete stored rows with the same transaction id and save the
 * batch in one transaction. Three static flags are shared by every instance: firstPage picks first
 * versus later page, hasMore holds the provider's last page answer, and collectingData stops
 * overlapping Stripe collections.
 */
package co.obvolio.providers;

import android.content.Context;
import android.database.Cursor;

import co.obvolio.ControlApplication;
import co.obvolio.model.AggregationByDay;
import co.obvolio.model.ServiceType;
import co.obvolio.model.StripeCursor;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.TransactionEventUtils;

import com.orm.query.Select;
import com.stripe.Stripe;
import com.stripe.model.Charge;
import com.stripe.model.ChargeCollection;
import com.stripe.net.RequestOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Class in charge of collecting transaction information from different payment providers and
 * storing it in our data model.
 */
public class TransactionEventService extends Observable {

    private static String TAG = "TransactionEventService";
    /**
     * Page size for Stripe requests; collectStripeCharges sends it as the list limit, while
     * hasMore and collectStripeData pass it in makeStripeCursor's days position, so their created
     * filter reaches back 30 days.
     */
    private static final int LIMIT = 30;
    /**
     * Starts true, so isHasMore reports more pages until a collection has stored the provider's
     * own answer; the charge collectors overwrite it after each successful request.
     */
    private static boolean hasMore = true;
    /**
     * Set while a Stripe collection runs; the collect methods check it first and log an abort
     * instead of fetching when it is already set.
     */
    private static boolean collectingData = false;
    /**
     * True until a page has been stored; updateChargeCollection and populateChargeCollection pass
     * its negation as the next-page flag, so the first call asks for the first page and later
     * calls continue from stored data.
     */
    private static boolean firstPage = true;

    /**
     * Returns the cached flag only; unlike the instance method hasMore, it makes no network
     * request.
     */
    public static boolean isHasMore() {
        return hasMore;
    }

    /**
     * Resets paging so the next updateChargeCollection or populateChargeCollection call requests
     * the first page again.
     */
    public static void setFirstPage() {
        firstPage = true;
    }

    public static void setNoFirstPage() {
        firstPage = false;
    }

    /**
     * Returns the first stored row with this id, or null when none matches; if several rows share
     * the id, which one comes back depends on the query's unspecified order.
     */
    public TransactionEvent getTransactionEventByTransactionId(String transactionId) {
        TransactionEvent event = null;
        List<TransactionEvent> transactions = TransactionEvent.find(TransactionEvent.class,
                "transaction_id = ?", transactionId);

        if (transactions.size() > 0) {
            event = transactions.get(0);
        }

        return event;
    }

    /**
     * Returns an empty list when no stored card ends in these digits; rows of every account are
     * searched.
     */
    public List<TransactionEvent> getTransactionEventsByLastFour(String lastFour) {
        return TransactionEvent.find(TransactionEvent.class, "last_four = ?", lastFour);
    }

    public void deleteByAccountName(String accountName) {
        TransactionEvent.deleteAll(TransactionEvent.class, "account_name = ?", accountName);
    }

    /**
     * The numeric id is turned into a string because the ORM binds every where-clause argument as
     * text.
     */
    public static void deleteByAccountId(long accountId) {
        TransactionEvent.deleteAll(TransactionEvent.class, "account_id = ?",
                String.valueOf(accountId));
    }

    /**
     * Collection code calls this for each fetched charge before saving, so a charge fetched again
     * replaces its stored copy instead of appearing twice.
     */
    public static void deleteByTransactionId(String transactionId) {
        TransactionEvent.deleteAll(TransactionEvent.class, "transaction_id = ?", transactionId);
    }

    /**
     * Counts every approved row of the given account regardless of date or other flags, by loading
     * the matching rows and taking the list size.
     */
    public int getTotalApproved(long accountId) {
        int totalApproved = 0;
        List<TransactionEvent> transactions = TransactionEvent.find(TransactionEvent.class,
                "account_id = ? and approved = 1",
                String.valueOf(accountId));
        totalApproved = transactions.size();
        return totalApproved;
    }

    /**
     * Counts declined rows of the given account over all dates.
     */
    public int getTotalDeclined(long accountId) {
        int totalDeclined = 0;
        List<TransactionEvent> transactions = TransactionEvent.find(TransactionEvent.class,
                "account_id = ? and declined = 1",
                String.valueOf(accountId));
        totalDeclined = transactions.size();
        return totalDeclined;
    }

    /**
     * Counts failed rows of the given account over all dates.
     */
    public int getTotalFailed(long accountId) {
        int failed = 0;
        List<TransactionEvent> transactions = TransactionEvent.find(TransactionEvent.class,
                "account_id = ? and failed = 1",
                String.valueOf(accountId));
        failed = transactions.size();
        return failed;
    }

    /**
     * Counts only settled approvals: approved and captured, and not refunded, declined, disputed
     * or failed, with date_time between start and end inclusive (SQL BETWEEN). Requires an active
     * account, since account.getId() is called without a null check.
     */
    public int getTotalApproved(Long start, Long end) {
        int totalApproved = 0;
        ApplicationAccount account = AccountsService.getActiveAccount();
        AppLog.d(TAG, "getTotalApproved", "start: " + start);
        AppLog.d(TAG, "getTotalApproved", "end: " + end);

        List<TransactionEvent> transactions
                = TransactionEvent.find(TransactionEvent.class,
                "approved = 1 and (refunded = 0 and declined = 0 and disputed = 0 and failed = 0 and capture = 1) " +
                        "and date_time between ? and ? and account_id = ?", String.valueOf(start), String.valueOf(end), String.valueOf(account.getId()));

        totalApproved = transactions.size();

        return totalApproved;
    }

    /**
     * A row that is both declined and failed matches the OR once, so it is counted once, not
     * twice.
     */
    public int getTotalDeclinedAndFailed(Long start, Long end) {
        int totalDeclined = 0;
        ApplicationAccount account = AccountsService.getActiveAccount();
        AppLog.d(TAG, "getTotalDeclined", "start: " + start);
        AppLog.d(TAG, "getTotalDeclined", "end: " + end);
        List<TransactionEvent> transactions
                = TransactionEvent.find(TransactionEvent.class,
                "(declined = 1 or failed = 1) and date_time between ? and ? and account_id = ?", String.valueOf(start), String.valueOf(end), String.valueOf(account.getId()));

        totalDeclined = transactions.size();

        return totalDeclined;
    }

    /**
     * Counts declined rows of the active account in the inclusive range; failed rows are counted
     * only when also declined.
     */
    public int getTotalDeclined(Long start, Long end) {
        int totalDeclined = 0;
        ApplicationAccount account = AccountsService.getActiveAccount();
        AppLog.d(TAG, "getTotalDeclined", "start: " + start);
        AppLog.d(TAG, "getTotalDeclined", "end: " + end);
        List<TransactionEvent> transactions
                = TransactionEvent.find(TransactionEvent.class,
                "declined = 1 and date_time between ? and ? and account_id = ?", String.valueOf(start), String.valueOf(end), String.valueOf(account.getId()));

        totalDeclined = transactions.size();

        return totalDeclined;
    }

    /**
     * Counts refunded rows in the range whatever their other flags, so a refunded charge that was
     * also disputed is still counted.
     */
    public int getTotalRefunded(Long start, Long end) {
        int totalRefunded = 0;
        ApplicationAccount account = AccountsService.getActiveAccount();
        AppLog.d(TAG, "getTotalRefunded", "start: " + start);
        AppLog.d(TAG, "getTotalRefunded", "end: " + end);
        List<TransactionEvent> transactions = TransactionEvent.find(TransactionEvent.class,
                "refunded = 1 and date_time between ? and ? and account_id = ?",
                String.valueOf(start), String.valueOf(end), String.valueOf(account.getId()));
        totalRefunded = transactions.size();

        return totalRefunded;
    }

    /**
     * Counts authorised but not captured charges (capture = 0) in the range, leaving out rows
     * already refunded, failed or declined; disputed rows are not excluded.
     */
    public int getTotalUncaptured(Long start, Long end) {
        int totalUncaptured = 0;
        ApplicationAccount account = AccountsService.getActiveAccount();
        AppLog.d(TAG, "getTotalDisputed", "start: " + start);
        AppLog.d(TAG, "getTotalDisputed", "end: " + end);
        List<TransactionEvent> transactions = TransactionEvent.find(TransactionEvent.class,
                "capture = 0 and refunded = 0 and failed = 0 and declined = 0 and date_time between ? and ? and account_id = ?",
                String.valueOf(start), String.valueOf(end), String.valueOf(account.getId()));
        totalUncaptured = transactions.size();

        return totalUncaptured;
    }

    /**
     * Counts failed rows of the active account whose date_time falls in the inclusive range.
     */
    public int getTotalFailed(Long start, Long end) {
        int failed = 0;

        ApplicationAccount account = AccountsService.getActiveAccount();
        AppLog.d(TAG, "getTotalDisputed", "start: " + start);
        AppLog.d(TAG, "getTotalDisputed", "end: " + end);
        List<TransactionEvent> transactions = TransactionEvent.find(TransactionEvent.class,
                "failed = 1 and date_time between ? and ? and account_id = ?",
                String.valueOf(start), String.valueOf(end), String.valueOf(account.getId()));
        failed = transactions.size();
        return failed;
    }

    /**
     * Same filter as getTotalApproved(Long, Long), but returns the rows themselves and is static
     * so it can be used without an instance.
     */
    public static List<TransactionEvent> getApprovedTransactions(Long start, Long end) {
        ApplicationAccount account = AccountsService.getActiveAccount();
        AppLog.d(TAG, "getTotalDeclined", "start: " + start);
        AppLog.d(TAG, "getTotalDeclined", "end: " + end);
        List<TransactionEvent> transactions = TransactionEvent.find(TransactionEvent.class,
                "approved = 1 and (refunded = 0 and declined = 0 and disputed = 0 and failed = 0 and capture = 1) " +
                        "and date_time between ? and ? and account_id = ?", String.valueOf(start), String.valueOf(end), String.valueOf(account.getId()));

        return transactions;

    }

    /**
     * Newest first by date_time, at most limit rows; the limit is passed to the query builder as a
     * string.
     */
    public List<TransactionEvent> getLatestTransactions(int limit) {
        ApplicationAccount account = AccountsService.getActiveAccount();

        List<TransactionEvent> transactions
        = Select.from(TransactionEvent.class)
                .where("account_id = ?", new String[]{String.valueOf(account.getId())})
                .orderBy("date_time desc")
                .limit(String.valueOf(limit))
                .list();

        return transactions;
    }

    /**
     * Window runs from DateUtils.getDayInPast(1) to now, both in epoch seconds: 1,700,000,000,000
     * ms divided by 1000 gives 1,700,000,000, matching the units date_time is compared in here.
     */
    public List<TransactionEvent> getLastDayTransactions() {
        ApplicationAccount account = AccountsService.getActiveAccount();
        Date startDate = DateUtils.getDayInPast(1);
        Date endDate = new Date();
        Long start = startDate.getTime() / 1000;
        Long end = endDate.getTime() / 1000;
        List<TransactionEvent> transactions
                = TransactionEvent.find(TransactionEvent.class,
                "date_time between ? and ? and account_id = ?", String.valueOf(start), String.valueOf(end), String.valueOf(account.getId()));

        return transactions;
    }

    /**
     * Groups the active account's rows by card_type and returns one item per type with its row
     * count, most frequent type first.
     */
    public List<AggregationByDay> getCreditCardsCounters() {
        List<AggregationByDay> itemList = null;

        ApplicationAccount account = AccountsService.getActiveAccount();

        String sql = "select count(*) total, card_type label from transaction_Event " +
                "where account_id = ? group by card_type order by total desc";

        itemList = new ArrayList<>();
        Cursor c = TransactionEvent.runQuery(sql, String.valueOf(account.getId()));
        // Column 0 is the count alias total and column 1 the card_type alias label, in the order
        // of the select list.
        while (c.moveToNext()) {
            AggregationByDay item = new AggregationByDay();
            item.setTotal(c.getInt(0));
            item.setLabel(c.getString(1));
            itemList.add(item);
        }
        c.close();
        return itemList;
    }

    /**
     * Returns null when there is no active account or it has no rows; the order by rides inside
     * the where string, and all rows are loaded to take the first.
     */
    public static TransactionEvent getOldestTransaction() {
        TransactionEvent event = null;

        ApplicationAccount account = AccountsService.getActiveAccount();

        if (account != null) {
            List<TransactionEvent> transactions = TransactionEvent.find(TransactionEvent.class,
                    "account_id = ? order by date_time asc", String.valueOf(account.getId()));

            if (transactions.size() > 0) {
                event = transactions.get(0);
            }
        }

        return event;

    }

    /**
     * Mirror of getOldestTransaction with descending order, so the first row is the latest
     * date_time.
     */
    public static TransactionEvent getNewestTransaction() {
        TransactionEvent event = null;

        ApplicationAccount account = AccountsService.getActiveAccount();

        if (account != null) {
            List<TransactionEvent> transactions = TransactionEvent.find(TransactionEvent.class,
                    "account_id = ? order by date_time desc", String.valueOf(account.getId()));

            if (transactions.size() > 0) {
                event = transactions.get(0);
            }
        }

        return event;
    }

    /**
     * Returns -1 when no account is active, so callers can tell that case from an account with 0
     * stored rows.
     */
    public Long getCount() {
        Long count = 0L;
        ApplicationAccount account = AccountsService.getActiveAccount();
        if (account == null) {
            AppLog.d(TAG, "getCount", "NO ACTIVE ACCOUNT");
            count = -1L;
        } else {
            String sql = "select count(*) total from transaction_Event " +
                    "where account_id = ?";
            Cursor c = TransactionEvent.runQuery(sql, String.valueOf(account.getId()));
            // count(*) without group by yields one row, so the else branch is a fallback that
            // reports 0.
            if (c.moveToNext()) {
                count = c.getLong(0);
            } else {
                count = 0L;
                AppLog.d(TAG, "getCount", "no next");
            }
        }
        return count;
    }

    /**
     * Totals one day (day_month_year equal to date) of non-declined, non-failed, captured rows in
     * the default currency; refunded rows are included. Always returns a one-item list, with
     * counter 0 and total 0 on a day with no rows, and no label set.
     */
    public List<AggregationByDay> getTotalAmountPerDayByDate(final Context context, String date) {
        List<AggregationByDay> itemList = null;
        ApplicationAccount account = AccountsService.getActiveAccount();
        String sql = "select amount as total, day_month as label, currency as currency from transaction_event " +
                "where account_id = ? and day_month_year = ? and declined = 0 and failed = 0 and capture = 1 order by date_time desc";
        itemList = new ArrayList<>();

        Cursor c = TransactionEvent.runQuery(sql, String.valueOf(account.getId()), date);

        AppLog.d(TAG, "getTotalAmountPerDayByDate", "[" + date + "]count: " + c.getCount());

        int counter = 0;
        int total = 0;

        // Target currency comes from the stored default_currency preference; each row is converted
        // from its own currency into it.
        String currency = PreferenceUtils.getInstance(context).getString("default_currency");

        long amount = 0;
        String fromCurrency = "";
        float exchanged = 0.0f;

        while (c.moveToNext()) {
            counter++;
            amount = c.getInt(0);
            fromCurrency = c.getString(2);
            // The rate is used as a multiplier from the row's currency into the default currency.
            exchanged = CurrencyService.exchangeRateTo(context, currency, fromCurrency);
            // Compound assignment casts the float product back to long and drops the fraction:
            // 1999 at rate 0.5 gives 999.5, stored as 999.
            amount *= exchanged;
            // total is an int, so the compound addition narrows the long; since each row is
            // truncated before adding, two rows of 1999 at 0.5 total 1998, not 1999.
            total += amount;

        }
        c.close();

        AggregationByDay item = new AggregationByDay();
        item.setCounter(counter);
        item.setTotal(total);
        itemList.add(item);

        return itemList;
    }

    /**
     * Return total per day for the captured primary charges, or null when there are none.
     */
    public List<AggregationByDay> getTotalApprovedAmountPerDayByDate(final Context context, String date) {
        // Differs from getTotalAmountPerDayByDate only in also excluding refunded rows and in the
        // empty case, so callers must check for null before reading the single item.
        List<AggregationByDay> itemList = null;
        ApplicationAccount account = AccountsService.getActiveAccount();
        String sql = "select amount as total, day_month as label, currency as currency from transaction_event " +
                "where account_id = ? and day_month_year = ? and refunded = 0 and declined = 0 and failed = 0 and capture = 1 order by date_time desc";
        itemList = new ArrayList<>();

        Cursor c = TransactionEvent.runQuery(sql, String.valueOf(account.getId()), date);

        AppLog.d(TAG, "getTotalAmountPerDayByDate", "[" + date + "]count: " + c.getCount());


        // Rows are summed exactly as in getTotalAmountPerDayByDate, with the same per-row
        // truncation after conversion.
        if (c != null && c.getCount() > 0) {
            int counter = 0;
            int total = 0;

            String currency = PreferenceUtils.getInstance(context).getString("default_currency");

            long amount = 0;
            String fromCurrency = "";
            float exchanged = 0.0f;

            while (c.moveToNext()) {
                counter++;
                amount = c.getInt(0);
                fromCurrency = c.getString(2);
                exchanged = CurrencyService.exchangeRateTo(context, currency, fromCurrency);
                amount *= exchanged;
                total += amount;

            }
            c.close();

            AggregationByDay item = new AggregationByDay();
            item.setCounter(counter);
            item.setTotal(total);
            itemList.add(item);
        } else {
            itemList = null;
        }

        return itemList;
    }

    /**
     * Sums raw amounts per day_month for the given account without currency conversion or status
     * filters, so mixed currencies and declined or refunded rows all add into one total.
     */
    public List<AggregationByDay> getTotalAmountPerDayByAccountId(long accountId) {
        List<AggregationByDay> itemList = null;
        String sql = "select sum(amount) as total, day_month as label from transaction_event " +
                "where account_id = ? group by day_month order by date_time desc";
        itemList = new ArrayList<>();

        Cursor c = TransactionEvent.runQuery(sql, String.valueOf(accountId));
        while (c.moveToNext()) {
            AggregationByDay item = new AggregationByDay();
            item.setTotal(c.getInt(0));
            item.setLabel(c.getString(1));
            itemList.add(item);
        }
        c.close();
        return itemList;
    }

    /**
     * Same grouping as getTotalAmountPerDayByAccountId but over every stored account, with no
     * account filter.
     */
    public List<AggregationByDay> getTotalAmountPerDay() {
        List<AggregationByDay> itemList = null;

        String sql = "select sum(amount) as total, day_month as label from transaction_event " +
                "group by day_month order by date_time desc";

        itemList = new ArrayList<>();

        Cursor c = TransactionEvent.runQuery(sql);
        while (c.moveToNext()) {
            AggregationByDay item = new AggregationByDay();
            item.setTotal(c.getInt(0));
            item.setLabel(c.getString(1));
            itemList.add(item);
        }
        c.close();
        return itemList;
    }


    /**
     * Counts disputed rows of the given account over all dates.
     */
    public int getTotalDisputed(long accountId) {
        int disputed = 0;
        List<TransactionEvent> transactions = TransactionEvent.find(TransactionEvent.class,
                "account_id = ? and disputed = 1", String.valueOf(accountId));
        disputed = transactions.size();
        return disputed;
    }

    /**
     * Delegates to the collector that PaymentProviderFactory returns for the account's service
     * type, passing !firstPage as the next-page flag. Only a successful collect clears firstPage
     * and copies the collector's hasMore; on failure both stay unchanged, so the next call asks
     * for the same page again.
     */
    public void updateChargeCollection(int nroDays, int limit, Context context,
                                       ApplicationAccount applicationAccount) {

        AppLog.e(TAG, "updateChargeCollection", "firstPage: " + firstPage);


        final ChargeCollector chargeCollector =
                PaymentProviderFactory.createCollector(applicationAccount.getService());
        if (chargeCollector.collect(context, applicationAccount, nroDays, !firstPage)) {
            firstPage = false;
            hasMore = chargeCollector.hasMore();
        }


    }

    /**
     * Same steps as updateChargeCollection: a successful collect moves paging past the first page
     * and stores the collector's hasMore.
     */
    public void populateChargeCollection(int nroDays, int limit, Context context,
                                         ApplicationAccount applicationAccount) {

        AppLog.e(TAG, "populateChargeCollection", "firstPage: " + firstPage);

        final ChargeCollector chargeCollector =
                PaymentProviderFactory.createCollector(applicationAccount.getService());
        if (chargeCollector.collect(context, applicationAccount, nroDays, !firstPage)) {
            firstPage = false;
            hasMore = chargeCollector.hasMore();
        }
    }

    /**
     * Asks Stripe for one charge older than the oldest stored one within the last 30 days, since
     * makeStripeCursor gets days = LIMIT and limit = 1. Any exception from the task or from get
     * leaves hasMoreTemp at 0, so failures read as no more data.
     */
    public boolean hasMore() {
        Integer hasMoreTemp = 0;
        // The Stripe request runs on a separate thread; the result is awaited here
        ExecutorService es = Executors.newSingleThreadExecutor();
        Future<Integer> result = es.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final StripeCursor<Charge> chargesCursor = makeStripeCursor(AccountsService.getActiveAccount(),
                        LIMIT, 1, false);
                return chargesCursor.localHasNext() ? 1 : 0;

            }
        });
        try {
            hasMoreTemp = result.get();
        } catch (Exception e) {

        }
        // Shuts the single-thread executor after each call so its worker thread can end; a new
        // executor is made on every call.
        es.shutdown();

        return hasMoreTemp == 1 ? true : false;
    }

    /**
     * Builds list parameters with a created lower bound and a page size, plus a paging anchor from
     * the stored data. Stripe lists newest first, so starting_after the oldest stored charge asks
     * for older charges and ending_before the newest asks for newer ones; with no stored rows no
     * anchor is added and the list starts at the newest charge.
     */
    private StripeCursor<Charge> makeStripeCursor(
            ApplicationAccount applicationAccount,
            int days, int limit, boolean newest) throws StripeCursor.StripeCursorException {
        final String apiKey = applicationAccount.getAccessToken();

        final Map<String, Object> createdParams = new HashMap<>();
        // Lower bound in epoch seconds cast to int: now minus days, divided from milliseconds by
        // 1000.
        createdParams.put("gte", (int) (DateUtils.getDayInPast(days).getTime() / 1000));
        final Map<String, Object> chargeParams = new HashMap<>();
        chargeParams.put("created", createdParams);
        chargeParams.put("limit", limit);
        if (newest) {
            TransactionEvent newestEvent = getNewestTransaction();
            if (newestEvent != null) {
                chargeParams.put("ending_before", newestEvent.getTransactionId());
            }
        } else {
            TransactionEvent oldestEvent = getOldestTransaction();
            if (oldestEvent != null) {
                chargeParams.put("starting_after", oldestEvent.getTransactionId());
            }
        }

        AppLog.d(TAG, "collectStripeData", chargeParams + " - ");
        return new StripeCursor<>(chargeParams, apiKey, Charge.class);

    }

    private void collectPaypalDataREST(int nroDays, Context context,
                                       ApplicationAccount applicationAccount
    ) {
    }

    private void collectPaypalDataClassic(int nroDays, Context context,
                                          ApplicationAccount applicationAccount
    ) {
    }

    /**
     * Reads one cursor page of charges within the last 30 days, stopping when the cursor has no
     * local next or reports end of page. Any exception discards the partial batch, so nothing from
     * a failed read is saved; the guard is reset afterwards in both cases. firstPage and hasMore
     * are not changed here.
     */
    private void collectStripeData(int nroDays, int limit, Context context,
                                   ApplicationAccount applicationAccount) {

        AppLog.i(TAG, "collectStripeData", "Collecting data from " +
                "Stripe account: " + applicationAccount.getName());

        if (!collectingData) {
            collectingData = true;

            List<TransactionEvent> events = new ArrayList<>();
            try {

                final StripeCursor<Charge> chargesCursor = makeStripeCursor(applicationAccount,
                        LIMIT, limit, false);
                while (chargesCursor.localHasNext()) {
                    final Charge chg = chargesCursor.next();
                    AppLog.d(TAG, "collectStripeData",
                            "charge: " + CurrencyService.formatValueWithCents(chg.getAmount().intValue()));

                    TransactionEvent transactionEvent =
                            TransactionEventUtils.fromCharge(context, applicationAccount.getId(),
                                    applicationAccount.getName(), ServiceType.STRIPE.name(), chg);

                    events.add(transactionEvent);

                    if (chargesCursor.endOfPage()) {
                        break;
                    }
                }

                // An empty batch logs the cursor's state to help tell an empty window from a
                // paging problem.
                if (events.size() <= 0) {
                    AppLog.d(TAG, "collectStripeData", chargesCursor.hasNext() + "");
                    AppLog.d(TAG, "collectStripeData", chargesCursor.getCount() + "");
                }

            } catch (Exception e) {
                AppLog.e(TAG, "collectStripeData", "ERROR: " + e.getMessage());
                events.clear();
                e.printStackTrace();
            }

            if (events.size() > 0) {
                for (int i = 0; i < events.size(); i++) {
                    // Removes stored copies first so saveInTx inserts each charge once even when
                    // it was fetched before.
                    TransactionEventService.deleteByTransactionId(events.get(i).getTransactionId());
                }

                // Saves the whole batch in one database transaction.
                TransactionEvent.saveInTx(events);

                // The main activity may not exist, for example when collection runs without it;
                // the empty-state fragment is dismissed only when it does.
                MainActivity mac = ControlApplication.getMainActivity();
                if (mac != null) {
                    mac.dismissNoTransactionsFragment();
                }



            }

            collectingData = false;
        } else {
            AppLog.i(TAG, "collectStripeData", "Collecting abort");
        }
    }

    /**
     * Fetches one page of up to LIMIT charges with Charge.list, starting after the oldest stored
     * charge when nextPage is set and one exists. A failed request resets the guard and returns,
     * leaving hasMore and firstPage as they were; firstPage is cleared only after a non-empty page
     * is saved.
     */
    private void collectStripeCharges(Context context,
                                      ApplicationAccount applicationAccount,
                                      final boolean nextPage) {
        AppLog.i(TAG, "collectStripeData", "Collecting data from " +
                "Stripe account: " + applicationAccount.getName());

        if (!collectingData) {
            collectingData = true;

            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("limit", LIMIT);
            if (nextPage && getOldestTransaction() != null) {
                customerParams.put("starting_after", getOldestTransaction().getTransactionId());
            }
            ChargeCollection collection;
            List<TransactionEvent> tempChargeList = new ArrayList<>();
            if (applicationAccount != null) {

                String apiKey = applicationAccount.getAccessToken();
                // Stripe.apiKey is a process-wide static of the Stripe library; the request
                // options below also carry the key for this call.
                Stripe.apiKey = apiKey;
                try {
                    RequestOptions requestOptions
                            = (new RequestOptions.RequestOptionsBuilder().setApiKey(apiKey)).build();

                    collection = Charge.list(customerParams, requestOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                    collectingData = false;
                    return;
                }


                List<Charge> chList = collection.getData();
                int size = chList.size();
                for (int i = 0; i < size; i++) {
                    Charge charge = chList.get(i);

                    TransactionEvent transactionEvent =
                            TransactionEventUtils.fromCharge(context, applicationAccount.getId(),
                                    applicationAccount.getName(), ServiceType.STRIPE.name(), charge);


                    tempChargeList.add(transactionEvent);
                }

                // Stores the provider's page flag so isHasMore and later paging see whether older
                // charges remain.
                hasMore = collection.getHasMore();


                AppLog.d(TAG, "FINISH LOAD CHARGES", "has More: " + String.valueOf(hasMore));

                if (tempChargeList.size() > 0) {
                    for (int i = 0; i < tempChargeList.size(); i++) {
                        TransactionEventService.deleteByTransactionId(tempChargeList.get(i).getTransactionId());
                    }

                    TransactionEvent.saveInTx(tempChargeList);
                    firstPage = false;

                    MainActivity mac = ControlApplication.getMainActivity();
                    if (mac != null) {
                        mac.dismissNoTransactionsFragment();
                    }

                }

                collectingData = false;
            }
        } else {
            AppLog.i(TAG, "collectStripeData", "Collecting abort");
        }
    }

    /**
     * Fetches up to 100 charges of one customer and returns them converted but unsaved, so the
     * store is not changed. It still overwrites the shared hasMore flag with this customer's page
     * answer.
     */
    public List<TransactionEvent> collectStripeChargesForCustomer(Context context,
                                                                  ApplicationAccount applicationAccount,
                                                                  String customerId) {
        AppLog.i(TAG, "collectStripeChargesForCustomer", "Collecting data from " +
                "Stripe account: " + applicationAccount.getName());
        // Created before the guard so every path, including a busy guard, a null account or a
        // failed request, returns a list and never null.
        List<TransactionEvent> tempChargeList = new ArrayList<>();
        if (!collectingData) {
            collectingData = true;

            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("limit", 100);
            customerParams.put("customer", customerId);
            ChargeCollection collection;

            if (applicationAccount != null) {

                String apiKey = applicationAccount.getAccessToken();
                Stripe.apiKey = apiKey;
                try {
                    RequestOptions requestOptions
                            = (new RequestOptions.RequestOptionsBuilder().setApiKey(apiKey)).build();

                    collection = Charge.list(customerParams, requestOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                    collectingData = false;

                    return tempChargeList;
                }


                try {
                List<Charge> chList = collection.getData();
                int size = chList.size();
                for (int i = 0; i < size; i++) {
                    Charge charge = chList.get(i);

                    TransactionEvent transactionEvent =
                            TransactionEventUtils.fromCharge(context, applicationAccount.getId(),
                                    applicationAccount.getName(), ServiceType.STRIPE.name(), charge);

                    tempChargeList.add(transactionEvent);
                }

                hasMore = collection.getHasMore();


                AppLog.d(TAG, "collectStripeChargesForCustomer", "has More: " + String.valueOf(hasMore));

                } finally {
                    // The finally resets the guard even if converting a charge throws, so later
                    // collections are not blocked.
                    collectingData = false;
                }
            }
        } else {
            AppLog.i(TAG, "collectStripeChargesForCustomer", "Collecting abort");
            collectingData = false;
        }


        return tempChargeList;
    }

}
