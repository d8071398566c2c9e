/*
 * Wraps the asynchronous SDK calls the charge tests need (a charge, a refund and a lookup) so that
 * each one blocks until its listener has fired. Every listener writes into an AtomicReference.
 * await then runs Robolectric's main looper in a loop until that reference is no longer null or 60
 * seconds pass. Charge and refund both run in EUR, and the charge uses the mocked reader. The
 * three-argument charge is the plain form; the four-argument one also hands back the process
 * details with their error.
 */
package io.mpos;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.LookupTransactionListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK calls that the charge tests make, each run until the SDK calls back. */
final class ProviderCalls {

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private ProviderCalls() {
    }

    /** Runs the main looper (where the SDK delivers its callbacks) until the result is there. */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // The deadline is 60 000 ms from now; a result that arrives in time ends the loop early.
        long end = System.currentTimeMillis() + 60_000;
        // null counts as no result yet, so a callback that stores null keeps the loop going until
        // the deadline, and the assertion below then fails.
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Idling the main looper runs whatever the SDK has posted to it, which is where the
            // listeners below get called.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets work on other threads progress between idles; since each round
            // takes at least 20 ms, at most about 3000 rounds fit in the 60 s.
            Thread.sleep(20);
        }
        assertNotNull("no result within 60 s", result.get());
        return result.get();
    }

    /** Runs a charge in EUR with the mock reader until it completes; its transaction goes to completed. */
    static TransactionProcessDetails charge(TransactionProvider provider, String amount, String subject,
                                            final AtomicReference<Transaction> completed) throws InterruptedException {
        // customIdentifier is "test" for every charge; the amount string is parsed as a
        // BigDecimal, so "106" and "106.00" give the same value with different scale.
        TransactionParameters parameters = new TransactionParameters.Builder()
                .charge(new BigDecimal(amount), Currency.EUR).subject(subject).customIdentifier("test").build();
        final AtomicReference<TransactionProcessDetails> details = new AtomicReference<>();
        // The mocked MOCK accessory family is used for TEST-mode charges too, so no real reader
        // takes part.
        provider.startTransaction(parameters, new AccessoryParameters.Builder(AccessoryFamily.MOCK).mocked().build(), new TransactionProcessWithRegistrationListener() {
            // Registration and customer prompts get no answer here; only onCompleted delivers a
            // result.
            @Override
            public void onRegistered(TransactionProcess process, Transaction transaction) {
            }

            @Override
            public void onCustomerSignatureRequired(TransactionProcess process, Transaction transaction) {
            }

            @Override
            public void onCustomerVerificationRequired(TransactionProcess process, Transaction transaction) {
            }

            @Override
            public void onApplicationSelectionRequired(TransactionProcess process, Transaction transaction, List<ApplicationInformation> applications) {
            }

            @Override
            public void onStatusChanged(TransactionProcess process, Transaction transaction, TransactionProcessDetails processDetails) {
            }

            @Override
            public void onCompleted(TransactionProcess process, Transaction transaction, TransactionProcessDetails processDetails) {
                // completed is set before details, so once await(details) returns, the transaction
                // is already stored for the three-argument charge.
                completed.set(transaction);
                details.set(processDetails);
            }
        });
        return await(details);
    }

    static Transaction charge(TransactionProvider provider, String amount, String subject) throws InterruptedException {
        // Only the transaction is kept; the process details, with any error, are dropped.
        AtomicReference<Transaction> completed = new AtomicReference<>();
        charge(provider, amount, subject, completed);
        return completed.get();
    }

    /** Refunds the amount in EUR of a charge; returns the transaction the refund completes with. */
    static Transaction refund(TransactionProvider provider, Transaction charge, String amount, String subject) throws InterruptedException {
        // The refund is an amendment of the charge, found by its identifier, with its own amount
        // and subject.
        TransactionParameters refund = new TransactionParameters.Builder().refund(charge.getIdentifier())
                .amountAndCurrency(new BigDecimal(amount), Currency.EUR).subject(subject).build();
        final AtomicReference<Transaction> completed = new AtomicReference<>();
        provider.amendTransaction(refund, new BasicTransactionProcessListener() {
            @Override
            public void onStatusChanged(TransactionProcess process, Transaction transaction, TransactionProcessDetails details) {
            }

            @Override
            public void onCompleted(TransactionProcess process, Transaction transaction, TransactionProcessDetails details) {
                completed.set(transaction);
            }
        });
        // Returns the transaction given to onCompleted; the process details of the refund are not
        // kept.
        return await(completed);
    }

    /** Looks a transaction up; the lookup's error goes to error. */
    static Transaction lookup(TransactionProvider provider, String identifier, final AtomicReference<MposError> error) throws InterruptedException {
        final AtomicReference<Transaction> found = new AtomicReference<>();
        provider.getTransactionModule().lookupTransaction(identifier, new LookupTransactionListener() {
            @Override
            public void onCompleted(String transactionIdentifier, Transaction transaction, MposError mposError) {
                // error is set before found, so when await returns, the caller's reference holds
                // the lookup's error; a lookup that passes a null transaction makes await run to
                // its deadline and fail instead.
                error.set(mposError);
                found.set(transaction);
            }
        });
        return await(found);
    }
}
