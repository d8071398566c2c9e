/*
 * Drives charges, a refund and a lookup through a MOCK-mode provider, where the mock reader's
 * outcome is picked by the charge amount. The preset amounts from DefaultMockConfiguration give an
 * online decline, a gateway decline or an abort, and the amounts tried here without a preset
 * approve. Each test gets a new provider in setUp and blocks through ProviderCalls until the SDK
 * has called back.
 */
package io.mpos;

import static io.mpos.ProviderCalls.lookup;
import static io.mpos.ProviderCalls.refund;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import io.mpos.errors.MposError;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // Merchant and secret are fixed strings here; unlike the TEST-mode tests, no random
        // merchant is used.
        provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.MOCK, "merchant", "secret");
    }

    private Transaction charge(String amount) throws InterruptedException {
        return ProviderCalls.charge(provider, amount, "mock charge");
    }

    @Test
    public void chargeIsApproved() throws Exception {
        Transaction transaction = charge("106");
        assertEquals(TransactionStatus.APPROVED, transaction.getStatus());
        assertNotNull(transaction.getIdentifier());
    }

    @Test
    public void chargeDeclinedOnlineByTheCardIsDeclined() throws Exception {
        // The preset amount is turned back into text with toPlainString because the helper takes a
        // string and builds its own BigDecimal from it.
        assertEquals(TransactionStatus.DECLINED, charge(DefaultMockConfiguration.AMOUNT_110_4.toPlainString()).getStatus());
    }

    @Test
    public void chargeDeclinedByTheGatewayIsDeclined() throws Exception {
        assertEquals(TransactionStatus.DECLINED, charge(DefaultMockConfiguration.AMOUNT_114_99.toPlainString()).getStatus());
    }

    @Test
    public void chargeAbortedOnTheReaderIsAborted() throws Exception {
        // The abort preset is picked by this amount alone; the second charge checks that it does
        // not stick to later charges.
        assertEquals(TransactionStatus.ABORTED, charge(DefaultMockConfiguration.AMOUNT_111_5.toPlainString()).getStatus());
        // an amount with no preset takes the default behaviour again
        assertEquals(TransactionStatus.APPROVED, charge("20").getStatus());
    }

    @Test
    public void approvedChargeIsRefunded() throws Exception {
        Transaction charge = charge("106");
        // In MOCK mode the refund completes as a separate approved transaction that points back to
        // the charge through its referenced identifier.
        Transaction refunded = refund(provider, charge, "106", "mock refund");
        assertEquals(TransactionStatus.APPROVED, refunded.getStatus());
        assertEquals(charge.getIdentifier(), refunded.getReferencedTransactionIdentifier());
    }

    @Test
    public void chargeIsLookedUpAfterwards() throws Exception {
        final Transaction charge = charge("106");
        final AtomicReference<MposError> error = new AtomicReference<>();
        Transaction transaction = lookup(provider, charge.getIdentifier(), error);
        assertNull(error.get());
        // Either identifier is accepted, since the lookup may return the charge itself or a
        // transaction referencing it.
        assertTrue(charge.getIdentifier().equals(transaction.getReferencedTransactionIdentifier())
                || charge.getIdentifier().equals(transaction.getIdentifier()));
        assertEquals(TransactionStatus.APPROVED, transaction.getStatus());
    }
}
