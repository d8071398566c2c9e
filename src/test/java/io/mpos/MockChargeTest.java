package io.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.MposError;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.LookupTransactionListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Charges, refund and lookup through the SDK's public API in MOCK mode with the mock reader; the
 * charge amount selects the mock's outcome (DefaultMockConfiguration).
 */
@RunWith(RobolectricTestRunner.class)
public class MockChargeTest {

    private TransactionProvider provider;

    @Before
    public void setUp() {
        provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.MOCK, "merchant", "secret");
    }

    private static AccessoryParameters mockReader() {
        return new AccessoryParameters.Builder(AccessoryFamily.MOCK).mocked().build();
    }

    /** Runs the main looper (where the SDK delivers its callbacks) until the result is there. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no result within 60 s", result.get());
        return result.get();
    }

    private Transaction charge(String amount) throws InterruptedException {
        TransactionParameters parameters = new TransactionParameters.Builder()
                .charge(new BigDecimal(amount), Currency.EUR).subject("mock charge").customIdentifier("test").build();
        final AtomicReference<Transaction> completed = new AtomicReference<>();
        provider.startTransaction(parameters, mockReader(), new TransactionProcessWithRegistrationListener() {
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
            public void onStatusChanged(TransactionProcess process, Transaction transaction, TransactionProcessDetails details) {
            }

            @Override
            public void onCompleted(TransactionProcess process, Transaction transaction, TransactionProcessDetails details) {
                completed.set(transaction);
            }
        });
        return await(completed);
    }

    @Test
    public void chargeIsApproved() throws Exception {
        Transaction transaction = charge("106");
        assertEquals(TransactionStatus.APPROVED, transaction.getStatus());
        assertNotNull(transaction.getIdentifier());
    }

    @Test
    public void chargeDeclinedOnlineByTheCardIsDeclined() throws Exception {
        assertEquals(TransactionStatus.DECLINED, charge(DefaultMockConfiguration.AMOUNT_110_4.toPlainString()).getStatus());
    }

    @Test
    public void chargeDeclinedByTheGatewayIsDeclined() throws Exception {
        assertEquals(TransactionStatus.DECLINED, charge(DefaultMockConfiguration.AMOUNT_114_99.toPlainString()).getStatus());
    }

    @Test
    public void chargeAbortedOnTheReaderIsAborted() throws Exception {
        assertEquals(TransactionStatus.ABORTED, charge(DefaultMockConfiguration.AMOUNT_111_5.toPlainString()).getStatus());
    }

    @Test
    public void approvedChargeIsRefunded() throws Exception {
        Transaction charge = charge("106");
        TransactionParameters refund = new TransactionParameters.Builder().refund(charge.getIdentifier())
                .amountAndCurrency(new BigDecimal("106"), Currency.EUR).subject("mock refund").build();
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
        Transaction refunded = await(completed);
        assertEquals(TransactionStatus.APPROVED, refunded.getStatus());
        assertEquals(charge.getIdentifier(), refunded.getReferencedTransactionIdentifier());
    }

    @Test
    public void chargeIsLookedUpAfterwards() throws Exception {
        final Transaction charge = charge("106");
        final AtomicReference<Transaction> found = new AtomicReference<>();
        final AtomicReference<MposError> error = new AtomicReference<>();
        provider.getTransactionModule().lookupTransaction(charge.getIdentifier(), new LookupTransactionListener() {
            @Override
            public void onCompleted(String transactionIdentifier, Transaction transaction, MposError mposError) {
                error.set(mposError);
                found.set(transaction);
            }
        });
        Transaction transaction = await(found);
        assertNull(error.get());
        assertTrue(charge.getIdentifier().equals(transaction.getReferencedTransactionIdentifier())
                || charge.getIdentifier().equals(transaction.getIdentifier()));
        assertEquals(TransactionStatus.APPROVED, transaction.getStatus());
    }
}
