/*
 * Turns one list of charges, transfers, transfer charges, plans or customers into stacked cards
 * inside a ScrollView. The constructor and updateView run sortList, which picks the kind from the
 * first element's class. For charges, transfer charges and customers it sorts the list newest
 * first in place and inserts divider tokens that head each day group. populateView then wraps the
 * sorted list in the matching adapter and gives each divider or load-more row its own card. Each
 * run of ordinary rows shares one card, and clicks go to the listener by position or, for
 * customers, by item.
 */
package co.obvolio.reskin.ui.views;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import co.obvolio.R;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.model.stripe.ExpandedTransferCharge;
import co.obvolio.model.stripe.PlanEvent;
import co.obvolio.model.stripe.TransferEvent;
import co.obvolio.model.stripe.TransferEventList;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.providers.TransactionEventService;
import co.obvolio.reskin.ui.charges.ChargesAdapter;
import co.obvolio.reskin.ui.customers.CustomersAdapter;
import co.obvolio.reskin.ui.settings.PlanListAdapter;
import co.obvolio.reskin.ui.transfers.TransferChargesAdapter;
import co.obvolio.reskin.ui.transfers.TransfersAdapter;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CardViewSeparator {

    private static String TAG = "CardViewSeparator";

    /**
     * Only the plan adapter receives this flag, so it must be set before populateView to take
     * effect.
     */
    private boolean mOpenedAsSelector = false;
    Context context;
    /**
     * This is the same list object passed in, so after sortList it also holds the inserted
     * dividers. populateView uses it only to check for null or empty.
     */
    List mList;
    Adapter adapter;
    /**
     * Set by sortList from the first element. It stays null while every list given has been null
     * or empty.
     */
    ListItem listItem;
    private LayoutInflater mInflater;
    ScrollView view;
    CardViewSeparatorListener listener;
    /**
     * Each sortList call refreshes only the field for the detected kind; the others keep their
     * earlier lists.
     */
    List<TransactionEvent> sortedListTransactions;
    List<TransferEvent> sortedListTransfers;
    List<ExpandedTransferCharge> sortedListTransferCharges;
    List<CustomerEvent> sortedListCustomers;
    List<PlanEvent> sortedListPlans;

    /**
     * Sorting happens here, before any view exists. Nothing appears until populateView is called.
     */
    public CardViewSeparator(Context context, ArrayList<?> list, ScrollView view, CardViewSeparatorListener listener) {
        this.context = context;
        mList = list;
        sortList(list);
        mInflater = LayoutInflater.from(context);
        this.view = view;
        this.listener = listener;
    }

    public void setmOpenedAsSelector(boolean mOpenedAsSelector) {
        this.mOpenedAsSelector = mOpenedAsSelector;
    }

    /**
     * Works in place: the caller's list is sorted, gains divider tokens, and becomes the sorted
     * field. A list whose first element is already a divider is taken as grouped and used as it
     * is, so passing a processed list again adds no second set of dividers.
     */
    private void sortList(ArrayList<?> unsortedList) {

        if (unsortedList != null && unsortedList.size() > 0) {

            Object item = unsortedList.get(0);
            if (item instanceof TransactionEvent) {
                listItem = ListItem.CHARGE;

                ArrayList<TransactionEvent> list = (ArrayList<TransactionEvent>) unsortedList;

                if (list.get(0).isDividerToken()) {
                    sortedListTransactions = list;
                } else {
                    // Newest first. Charges with no date are placed last.
                    Collections.sort(list, new Comparator<TransactionEvent>() {
                        public int compare(TransactionEvent r1, TransactionEvent r2) {
                            // n starts at 1, so a NullPointerException during the comparison
                            // orders r1 after r2.
                            int n = 1;
                            try {
                                if (r1.getDateTime() == null) {
                                    return r2.getDateTime() == null ? 0 : 1;
                                }
                                if (r2.getDateTime() == null) {
                                    return -1;
                                }
                                // Arguments are swapped to sort descending, newest first.
                                n = r2.getDateTime().compareTo(r1.getDateTime());
                            } catch (NullPointerException e) {
                                /* ignore */ }

                            return n;
                        }
                    });

                    // total sums one day group at a time and countCharges counts its rows. size is
                    // read before any token is added, so the loop covers only the original
                    // charges.
                    int total = 0, countCharges = 1, size = list.size();
                    TransactionEvent tempCharge;
                    final String defaultCurrency = PreferenceUtils.getInstance(context).getString("default_currency");

                    // Walks adjacent pairs from the oldest end. It adds charge i+1 to the running
                    // group, then checks whether charge i is on another day. Inserting at i+1
                    // shifts only elements already passed, so the lower indices still to visit
                    // stay valid. Example: for sorted [A day1, B day1, C day2], i=1 puts a day2
                    // token with count 1 and C's total before C. Then i=0 only raises the count to
                    // 2, leaving [A, B, token, C].
                    for (int i = size - 2; i >= 0; i--) {

                        tempCharge = list.get(i+1);

                        // Only positive, approved, captured, unrefunded charges add to the total,
                        // but every charge counts toward countCharges. So a divider's count can
                        // include charges its total leaves out. Each amount is multiplied by the
                        // rate exchangeRateTo gives for the default and charge currencies, then
                        // truncated to a whole long.
                        if (tempCharge.getAmount() > 0 && tempCharge.isApproved() && tempCharge.isCapture() && !tempCharge.isRefunded()) {
                            double exchRate = CurrencyService.exchangeRateTo(context, defaultCurrency, tempCharge.getCurrency());

                            double convertedAmount = tempCharge.getAmount() * exchRate;

                            total += (long) convertedAmount;

                            AppLog.d(TAG, "Sorting Charges", "Add Charge: Original Amount=" + tempCharge.getAmount()
                                + " Converted Amount=" + (long) convertedAmount + " (Rate " + exchRate + ")");
                        }
                        else {
                            AppLog.d(TAG, "Sorting Charges", "Not considering charge "
                                    + "Approved=" + tempCharge.isApproved()
                                    + " Captured=" + tempCharge.isCapture());
                        }

                        // Day keys are compared as text, so two charges share a group only when
                        // getDayMonthYear returns equal strings.
                        if (list.get(i).getDayMonthYear().equals(list.get(i + 1).getDayMonthYear())) {
                            countCharges++;
                        } else {
                            TransactionEvent token = new TransactionEvent();
                            token.setDividerToken(true);
                            token.setDayMonthYear(list.get(i+1).getDayMonthYear());
                            token.setCountCharges(countCharges);
                            token.setAmount(total);
                            token.setCurrency(defaultCurrency);
                            AppLog.d(TAG, "Sorting Charges", "Add Total: " + total);
                            total = 0;
                            countCharges = 1;
                            // The token goes just before charge i+1 to head the older group that
                            // just closed, and total and count reset for the next group.
                            list.add(i+1, token);
                        }
                    }

                    // the newest charge is never visited by the loop above, so add it to the first group's total here
                    if(size > 0) {

                        tempCharge = list.get(0);

                        if (tempCharge.getAmount() > 0 && tempCharge.isApproved() && tempCharge.isCapture() && !tempCharge.isRefunded()) {
                            double exchRate = CurrencyService.exchangeRateTo(context, defaultCurrency, tempCharge.getCurrency());

                            double convertedAmount = tempCharge.getAmount() * exchRate;

                            total += (long) convertedAmount;

                            AppLog.d(TAG, "Sorting Charges", "Add Charge: Original Amount=" + tempCharge.getAmount()
                                    + " Converted Amount=" + (long) convertedAmount + " (Rate " + exchRate + ")");
                        }
                    }

                    // Heads the newest group at index 0. In the example it gets count 2 and the
                    // totals of A and B, giving [token, A, B, token, C]. A single charge skips the
                    // loop and gets one token with count 1.
                    TransactionEvent token = new TransactionEvent();
                    token.setDividerToken(true);
                    token.setDayMonthYear(list.get(0).getDayMonthYear());
                    token.setCountCharges(countCharges);
                    token.setAmount(total);
                    token.setCurrency(defaultCurrency);
                    list.add(0, token);
                    AppLog.d(TAG, "Sorting Charges", "Add Total: " + total);

                    sortedListTransactions = list;
                }
            } else if (item instanceof TransferEvent) {
                listItem = ListItem.TRANSFER;

                AppLog.d(TAG, "sortList", "item instanceof TransferEvent");
                ArrayList<TransferEvent> list = (ArrayList<TransferEvent>) unsortedList;

                // Transfers keep their given order and get no dividers here, so any dividers must
                // already be in the list.
                sortedListTransfers = list;
            } else if (item instanceof ExpandedTransferCharge) {
                listItem = ListItem.TRANSFER_CHARGE;

                AppLog.d(TAG, "sortList", "item instanceof ExpandedTransferCharge");
                ArrayList<ExpandedTransferCharge> list = (ArrayList<ExpandedTransferCharge>) unsortedList;

                if (list.get(0).isDivider()) {
                    sortedListTransferCharges = list;
                } else {
                    // Newest first by getDate; as with charges, a NullPointerException leaves the
                    // result at 1.
                    Collections.sort(list, new Comparator<ExpandedTransferCharge>() {
                        public int compare(ExpandedTransferCharge r1, ExpandedTransferCharge r2) {
                            int n = 1;
                            try {
                                n = r2.getDate().compareTo(r1.getDate());
                            } catch (NullPointerException e) {
                                /* ignore */ }

                            return n;
                        }
                    });

                    int countCharges = 1, size = list.size();

                    for (int i = size - 2; i >= 0; i--) {
                        // Groups by equals on getDate. Each token is built from the date and row
                        // count of the group it heads.
                        if (list.get(i).getDate().equals(list.get(i + 1).getDate())) {
                            countCharges++;
                        } else {
                            ExpandedTransferCharge token = new ExpandedTransferCharge(list.get(i + 1).getDate(), countCharges);
                            countCharges = 1;
                            list.add(i+1, token);
                        }
                    }

                    ExpandedTransferCharge token = new ExpandedTransferCharge(list.get(0).getDate(), countCharges);
                    list.add(0, token);

                    sortedListTransferCharges = list;
                }
            } else if (item instanceof PlanEvent) {
                listItem = ListItem.PLAN;

                AppLog.d(TAG, "sortList", "item instanceof PlanEvent");
                // Plans keep their order and get no dividers.
                sortedListPlans = (List<PlanEvent>) unsortedList;
            } else if (item instanceof CustomerEvent) {
                listItem = ListItem.CUSTOMER;

                AppLog.d(TAG, "sortList", "item instanceof CustomerEvent");
                ArrayList<CustomerEvent> list = (ArrayList<CustomerEvent>) unsortedList;

                // Day keys are filled from getDate, read as seconds, for every non-load-more row.
                // This happens only when the second-to-last element lacks a key; the last slot is
                // not the one checked because it may hold the load-more item.
                if (list.size() > 1) {
                    CustomerEvent e = list.get(list.size() - 2);

                    if (e.getDayMonthYear() == null) {
                        for (CustomerEvent customer : list) {
                            if (!customer.isLoadMore()) {
                                customer.setDayMonthYear(DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(customer.getDate() * 1000)));
                            }
                        }
                    }
                }

                if (list.get(0).isDivider()) {
                    sortedListCustomers = list;
                } else {

                    // The trailing load-more item is taken out before sorting, so it is neither
                    // ordered by date nor counted into a group. It is appended again after the
                    // dividers.
                    CustomerEvent more = list.get(list.size() - 1);
                    boolean hasLoadMore = false;
                    if (more.isLoadMore()) {
                        list.remove(more);
                        hasLoadMore = true;
                    }

                    Collections.sort(list, new Comparator<CustomerEvent>() {
                        public int compare(CustomerEvent r1, CustomerEvent r2) {
                            int n = 1;
                            try {
                                n = Long.valueOf(r2.getDate()).compareTo(r1.getDate());
                            } catch (NullPointerException e) {
                                /* ignore */ }

                            return n;
                        }
                    });

                    // size is read after the removal, so it is 0 when the list held only the
                    // load-more item. The check below then skips the head token, which would
                    // otherwise read an empty list.
                    int countCustomers = 1, size = list.size();

                    for (int i = size - 2; i >= 0; i--) {
                        if (list.get(i).getDayMonthYear().equals(list.get(i + 1).getDayMonthYear())) {
                            countCustomers++;
                        } else {
                            CustomerEvent token = new CustomerEvent();
                            token.setDivider(true);
                            token.setDayMonthYear(list.get(i + 1).getDayMonthYear());
                            token.setCountCustomers(countCustomers);
                            countCustomers = 1;
                            list.add(i + 1, token);
                        }
                    }

                    if (size > 0) {
                        CustomerEvent token = new CustomerEvent();
                        token.setDivider(true);
                        token.setDayMonthYear(list.get(0).getDayMonthYear());
                        token.setCountCustomers(countCustomers);
                        list.add(0, token);
                    }

                    if (hasLoadMore) {
                        list.add(more);
                    }

                    sortedListCustomers = list;
                }
            }
        }
    }

    public void populateView() {

        // A ScrollView takes only one direct child, which is why updateView clears it before
        // calling this again. The empty layout is added even when there are no items.
        LinearLayout global = (LinearLayout) mInflater.inflate(R.layout.card_view_layout, view, false);
        view.addView(global);

        if (mList != null && mList.size() > 0) {

            // Each adapter wraps the same sorted list that the click handlers later search with
            // indexOf.
            if (listItem == ListItem.CHARGE) {
                adapter = new ChargesAdapter(context, sortedListTransactions);
            } else if (listItem == ListItem.TRANSFER) {
                adapter = new TransfersAdapter(context, sortedListTransfers);
            } else if (listItem == ListItem.TRANSFER_CHARGE) {
                adapter = new TransferChargesAdapter(context, sortedListTransferCharges);
            } else if (listItem == ListItem.PLAN) {
                adapter = new PlanListAdapter(context, sortedListPlans, mOpenedAsSelector, "");
            } else if (listItem == ListItem.CUSTOMER) {
                adapter = new CustomersAdapter(context, sortedListCustomers);

                for (CustomerEvent e : sortedListCustomers) {
                }
            }

            CardView card = (CardView) mInflater.inflate(R.layout.card_view_container, global, false);// this layout is card_view_container.xml
            LinearLayout card_global = (LinearLayout) card.findViewById(R.id.itemsContainer);

            for (int idx = 0; idx < adapter.getCount(); idx++) {
                // Type 1 is a divider row; type 2 is the row the customer click handler treats as
                // load-more.
                if (adapter.getItemViewType(idx) == 1 || adapter.getItemViewType(idx) == 2) {
                    // divider and load-more items get a card of their own

                    card = (CardView) mInflater.inflate(R.layout.card_view_container_divider, global, false);
                    // Views are always requested without a convertView, so every row is inflated
                    // fresh.
                    View header = adapter.getView(idx, null, null);
                    final int itemIndex = idx;
                    header.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Of these standalone cards, only a customer load-more row reacts to
                            // taps. It swaps its label for the progress bar and passes the item to
                            // onItemClickObject.
                            if (listItem == ListItem.CUSTOMER && adapter.getItemViewType(itemIndex) == 2) {
                                AppLog.d(TAG, "onItemClickObject", "CustomerEvent");

                                int index = sortedListCustomers.indexOf(adapter.getItem(itemIndex));

                                v.findViewById(R.id.pbCustomersHeaderProgress).setVisibility(View.VISIBLE);
                                v.findViewById(R.id.txtCustomerLoadMore).setVisibility(View.GONE);

                                listener.onItemClickObject(adapter.getItem(itemIndex));
                            }
                        }
                    });
                    card.addView(header);
                    global.addView(card);
                    continue;
                }

                // A new card starts for the first row and for any row right after a divider; other
                // rows join the open card.
                if (idx == 0 || adapter.getItemViewType(idx-1) == 1) {
                    card = (CardView)mInflater.inflate(R.layout.card_view_container, global, false);
                    // this layout is card_view_container.xml
                    card_global = (LinearLayout) card.findViewById(R.id.itemsContainer);
                }

                View myView = adapter.getView(idx, null, null);

                final int itemIndex = idx;
                myView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AppLog.d(TAG, "onItemClickObject", "catch in adapter");

                        // The index is the row's position in the sorted list, dividers included,
                        // because indexOf searches the list the adapter wraps. It returns the
                        // first equal element.
                        int index = 0;
                        if(listItem == ListItem.CHARGE) {
                            index = sortedListTransactions.indexOf(adapter.getItem(itemIndex));
                        } else if(listItem == ListItem.TRANSFER) {
                            index = sortedListTransfers.indexOf(adapter.getItem(itemIndex));
                        } else if(listItem == ListItem.TRANSFER_CHARGE) {
                            index = sortedListTransferCharges.indexOf(adapter.getItem(itemIndex));
                        } else if (listItem == ListItem.PLAN) {
                            index = sortedListPlans.indexOf(adapter.getItem(itemIndex));
                        } else if (listItem == ListItem.CUSTOMER) {
                            AppLog.d(TAG, "onItemClickObject", "CustomerEvent");
                            index = sortedListCustomers.indexOf(adapter.getItem(itemIndex));
                            listener.onItemClickObject(adapter.getItem(itemIndex));
                        }

                        // Customers report only the clicked object; every other kind reports only
                        // the index.
                        if (listItem != ListItem.CUSTOMER) {
                            listener.onItemClick(index);
                        }
                    }
                });
                card_global.addView(myView);

                // A card is attached once, when its last row is placed: at the end of the list, or
                // before a divider or load-more row. The first test short-circuits on the last
                // row, so idx+1 is read only while in range. Rows in between get a thin divider
                // view instead.
                if (idx == adapter.getCount() - 1 && (adapter.getItemViewType(idx) != 2)) {
                    global.addView(card);
                } else if (adapter.getItemViewType(idx+1) == 1 || adapter.getItemViewType(idx+1) == 2) { //following view is divider
                    global.addView(card);
                } else { //add divider
                    View dividerView = mInflater.inflate(R.layout.view_items_divider, card_global, false);
                    card_global.addView(dividerView);
                }
            }

            // The load-more card is added after all groups, and only when more charges or
            // transfers exist.
            if ((listItem == ListItem.CHARGE && TransactionEventService.isHasMore())
                    || (listItem == ListItem.TRANSFER && TransferEventList.getInstance().isHasMore())) {
                card = (CardView)mInflater.inflate(R.layout.card_view_container_divider, global, false);
                View dividerView = mInflater.inflate(R.layout.list_item_load_more_charges, global, false);

                dividerView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onLoadMoreClick(v);
                    }
                });

                card.addView(dividerView);
                global.addView(card);
            }
        }
    }

    /**
     * Sorts before storing mList, then rebuilds from scratch. A null or empty list leaves listItem
     * and the sorted fields unchanged, but only the empty layout is shown.
     */
    public void updateView(ArrayList<?> sortedList) {
        sortList(sortedList);
        mList = sortedList;

        view.removeAllViews();
        populateView();
    }

    /**
     * Which model type the current list holds, chosen by sortList from its first element.
     */
    private enum ListItem {
        CHARGE, TRANSFER, TRANSFER_CHARGE, CUSTOMER, PLAN;
    }
}
