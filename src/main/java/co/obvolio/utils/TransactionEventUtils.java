/*
 * Maps payment records from Stripe charges, PayPal classic transaction search results and PayPal
 * REST payments onto TransactionEvent rows. Each method first looks up a row by transaction id
 * through TransactionEvent.find. It reuses that row if one exists, or builds a new one with the
 * context, and then overwrites its fields from the source record. None of these methods saves the
 * event; each returns it to the caller, though the classic path deletes duplicate rows that share
 * the id. Stored dateTime values are Unix seconds, while collectedTime is the local clock in
 * milliseconds.
 */
package co.obvolio.utils;

import android.content.Context;

import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.model.sugar.TransactionEvent;
import co.obvolio.paypalapi.model.REST.CreditCard;
import co.obvolio.paypalapi.model.REST.FundingInstrument;
import co.obvolio.paypalapi.model.REST.Payment;
import co.obvolio.paypalapi.model.REST.ReasonCode;
import co.obvolio.paypalapi.model.REST.Sale;
import co.obvolio.paypalapi.model.REST.State;
import co.obvolio.paypalapi.model.REST.Transaction;
import co.obvolio.paypalapi.model.classic.merchant.TransactionSearchResponse;
import co.obvolio.paypalapi.util.PaypalUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.stripe.model.Charge;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class TransactionEventUtils {

    public static String TAG = "TransactionEventUtils";

    /**
     * Returns the first row whose transaction_id equals id, or null when none matches; further
     * duplicates are ignored here.
     */
    public static TransactionEvent findTransaction(String id) {
        TransactionEvent transaction = null;
        List<TransactionEvent> list = TransactionEvent.find(TransactionEvent.class, "transaction_id = ?", id);
        if (list.size() > 0) {
            transaction = list.get(0);
        }
        return transaction;
    }

    /**
     * Builds or refreshes the event for one Stripe charge, tagged with the given account and the
     * service string passed as type. Card fields are written only when the charge carries a card,
     * so a reused row otherwise keeps its earlier card values.
     */
    public static TransactionEvent fromCharge(Context context, long accountId,
                                              String accountName, String type, Charge charge) {

        TransactionEvent transaction = findTransaction(charge.getId());
        if (transaction == null) {
            transaction = new TransactionEvent(context);
        }

        Calendar.getInstance();

        if (charge.getCard() != null) {
            transaction.setCardType(charge.getCard().getType());
            transaction.setLastFour(charge.getCard().getLast4());
            transaction.setCardCountry(charge.getCard().getCountry());
            transaction.setCardName(charge.getCard().getName());
        }

        transaction.setAccountId(accountId);
        transaction.setAccountName(accountName);

        transaction.setCurrency(charge.getCurrency());
        transaction.setCustomerId(charge.getCustomer());
        transaction.setTransactionId(charge.getId());
        transaction.setAmount(charge.getAmount().intValue());
        transaction.setCollectedTime(new Date().getTime());
        transaction.setDateTime(charge.getCreated());
        // Stripe's created value is in seconds, so it is multiplied by 1000 for Date; for example,
        // created 1,000 gives Date(1,000,000 ms). The L suffix forces long arithmetic.
        transaction.setDayMonth(DateUtils.formatDate(DateUtils.getMonthDayFormat(), new Date(charge.getCreated() * 1000L)));
        transaction.setDayMonthYear(DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(charge.getCreated() * 1000L)));
        transaction.setService(type);
        transaction.setCapture(charge.getCaptured());
        transaction.setApproved(charge.getPaid());

        // A charge counts as refunded if Stripe flags it so or if its refund list reports a
        // positive count; the null checks let a missing list or count fall through to false.
        if (charge.getRefunded() || (charge.getRefunds() != null && charge.getRefunds().getCount() != null && charge.getRefunds().getCount() > 0)) {
            transaction.setRefunded(true);
        } else
            transaction.setRefunded(false);

        // Any dispute object marks the event disputed; without one the flag is left as it already
        // was.
        if (charge.getDispute() != null) {
            transaction.setDisputed(true);
        }

        // The failure code card_declined is kept apart as a decline; every other code marks a
        // general failure and copies Stripe's failure message.
        if (charge.getFailureCode() != null) {
            if (charge.getFailureCode().equals("card_declined")) {
                transaction.setDeclined(true);
            } else {
                transaction.setFailed(true);
                transaction.setFailedMessage(charge.getFailureMessage());
            }
        }

        return transaction;
    }


    /**
     * Maps entry i of a classic search response. Returns null for any type other than Payment or
     * Recurring Payment, but only after duplicate rows for that id have already been deleted.
     */
    public static TransactionEvent fromClassicTransaction(ApplicationAccount mAccount,
                                                          Context context,
                                                          TransactionSearchResponse response,
                                                          int i) {

        TransactionEvent t = null;
        List<TransactionEvent> list = TransactionEvent.find(TransactionEvent.class, "transaction_id = ?", response.getTransactionId(i));
        List<TransactionEvent> listToDelete = new ArrayList<>();
        if (list.size() > 0) {
            t = list.get(0);

            // Rows after the first with the same id are collected for deletion, so that one row
            // per transaction survives.
            for (int k = 1; k < list.size(); k++) {
                listToDelete.add(list.get(k));
            }
        }
        if (t == null) {
            t = new TransactionEvent(context);
        }

        TransactionEvent.deleteInTx(listToDelete);

        Date date = PaypalUtils.ParseDate(response.getTimestamp(i));

        t.setAccountId(mAccount.getId());
        t.setAccountName(mAccount.getName());
        t.setCurrency(response.getCurrencyCode(i));
        t.setTransactionId(response.getTransactionId(i));
        t.setDateTime(date.getTime() / 1000);
        t.setService(ServiceType.PAYPAL_CLASSIC.name());
        t.setCollectedTime(new Date().getTime());
        t.setDayMonth(DateUtils.formatDate(DateUtils.getMonthDayFormat(), new Date(date.getTime())));
        t.setDayMonthYear(DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(date.getTime())));
        t.setAmount(PaypalUtils.ParseAmount(response.getAmt(i)));

        String status = response.getStatus(i);
        String type = response.getType(i);

        // Every status flag is reset before mapping so a reused row cannot keep a flag from an
        // earlier status; capture defaults to true for payments.
        t.setApproved(false);
        t.setDeclined(false);
        t.setDisputed(false);
        t.setRefunded(false);
        t.setFailed(false);
        t.setCapture(true);

        // Completed approves; Denied fails; Reversed counts as both disputed and failed; Refunded
        // and Partially Refunded both mark refunded. Any other status leaves all flags false.
        if (type.equals("Payment") || type.equals("Recurring Payment")) {
            if (status.equals("Completed")) {
                t.setApproved(true);
            } else if (status.equals("Denied")) {
                t.setFailed(true);
            } else if (status.equals("Reversed")) {
                t.setDisputed(true);
                t.setFailed(true);
            } else if (status.equals("Refunded") || status.equals("Partially Refunded")) {
                t.setRefunded(true);
            }
        } else {
            if (type.equals("Authorization")) {
                t.setCapture(false);
            }
            // Only payments are returned
            t = null;
        }


        return t;
    }

    /**
     * Maps a PayPal REST payment by visiting every related resource of every transaction and
     * handling only those whose JSON form has a sale key. Each sale updates or creates its own
     * event, but only the event for the last sale met is returned, or null when there is none.
     */
    public static TransactionEvent fromPayment(ApplicationAccount mAccount,
                                               Context context,
                                               Payment payment) {

        TransactionEvent t = null;
        List<Transaction> transactions = payment.getTransactions();
        for (ListIterator<Transaction> transactionsIterator = transactions.listIterator();
             transactionsIterator.hasNext(); ) {
            Transaction transaction = transactionsIterator.next();
            List<Object> relatedResources = transaction.getRelatedResources();
            for (ListIterator<Object> resourceIterator = relatedResources.listIterator();
                 resourceIterator.hasNext(); ) {
                Object obj = resourceIterator.next();
                // Related resources arrive as plain objects, so each is turned into a Gson tree
                // whose entries are scanned for the sale key; the Sale is then rebuilt from that
                // element.
                Gson gson = new Gson();
                JsonElement jsonElement = gson.toJsonTree(obj);
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> set = jsonObj.entrySet();
                for (Map.Entry<String, JsonElement> entry : set) {
                    JsonElement element = entry.getValue();
                    if (entry.getKey().equals("sale")) {
                        Sale sale = new Sale(element);
                        List<TransactionEvent> list = TransactionEvent.find(TransactionEvent.class, "transaction_id = ?", sale.getId());
                        // t is cleared for each sale, so a sale with no stored row gets a new
                        // event instead of reusing the previous sale's object.
                        t = null;
                        if (list.size() > 0) {
                            t = list.get(0);
                        }

                        if (t == null) {
                            AppLog.d(TAG, "collectPaypalDataREST", "creating sale: " + sale.getId());
                            t = new TransactionEvent(context);
                        } else {
                            AppLog.d(TAG, "collectPaypalDataREST", "updating sale: " + sale.getId());
                        }

                        t.setAccountId(mAccount.getId());
                        t.setAccountName(mAccount.getName());
                        t.setCurrency(sale.getAmount().getCurrency());
                        // Card details come from the payer's first funding instrument and are
                        // skipped when there is no payer, no instrument, or no card on the first
                        // one.
                        if (payment.getPayer() != null) {
                            if (payment.getPayer().getFundingInstruments() != null &&
                                    !payment.getPayer().getFundingInstruments().isEmpty()) {
                                CreditCard c1 = ((FundingInstrument) payment.getPayer().getFundingInstruments().get(0)).getCreditCard();
                                if (c1 != null) {
                                    t.setCardType(c1.getType());
                                    t.setLastFour(c1.getNumber());
                                }
                            }
                        }
                        t.setTransactionId(sale.getId());
                        t.setAmount(PaypalUtils.ParseAmount(sale.getAmount().getTotal()));
                        t.setCollectedTime(new Date().getTime());
                        t.setDateTime(sale.getCreateTime().getTime() / 1000);
                        t.setDayMonth(DateUtils.formatDate(DateUtils.getMonthDayFormat(), new Date(sale.getCreateTime().getTime())));
                        t.setDayMonthYear(DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(sale.getCreateTime().getTime())));
                        t.setService(ServiceType.PAYPAL_REST.name());
                        // Approved, refunded and disputed come from the sale itself, while failure
                        // comes from the parent payment state, so every sale in a failed payment
                        // is marked failed with the fixed message Failed.
                        t.setApproved(sale.getState() == State.completed);
                        t.setRefunded(sale.getState() == State.refunded);
                        t.setDisputed(sale.getReasonCode() == ReasonCode.CHARGEBACK);
                        t.setDeclined(false);
                        if (payment.getState() == State.failed) {
                            t.setFailed(true);
                            t.setFailedMessage("Failed");
                        } else
                            t.setFailed(false);
                    }
                }
            }

        }
        return t;
    }
}
