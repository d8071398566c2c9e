/*
 * Runs charges through a TEST-mode transaction provider against a StandInServer backend that is
 * started once for the class. It checks the backend's answers: approval, decline above the card
 * limit, refund, lookup, e-mail receipt and a failed login with the wrong secret. The server is
 * shared by every test, so its state, such as the mail outbox, builds up across tests. setUp gives
 * each test a provider for a fresh random merchant. Each SDK call goes through ProviderCalls,
 * which blocks on the Robolectric main looper until the SDK's callback has stored a result.
 */
package io.mpos;

import static io.mpos.ProviderCalls.await;
import static io.mpos.ProviderCalls.lookup;
import static io.mpos.ProviderCalls.refund;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.SendReceiptListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/**
 * Charges, refund, lookup and e-mail receipt through the SDK's public API in TEST mode with the
 * mock reader, against the payment backend stand-in (which authorizes up to 1000.00 per card).
 */
@RunWith(RobolectricTestRunner.class)
public class BackendChargeTest {

    private static StandInServer server;
    /**
     * Replaced in setUp before each test, and twice more inside the authentication test.
     */
    private TransactionProvider provider;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = new StandInServer(0, "app-key");
        // The server's URL is published as a system property before any test creates a provider;
        // stopBackend clears it so later test classes in the same JVM do not see it.
        System.setProperty("mpos.backend.url", server.url());
    }

    @AfterClass
    public static void stopBackend() {
        System.clearProperty("mpos.backend.url");
        server.stop();
    }

    @Before
    public void setUp() {
        // the mock reader keeps the preset of the last MOCK-mode amount; start from its plain approving card
        ((DefaultMockConfiguration) DefaultMockConfiguration.getCurrent()).applyAmount(DefaultMockConfiguration.AMOUNT_106);
        // Each test gets its own random merchant identifier on the shared server.
        provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.TEST, "merchant-" + UUID.randomUUID(), "secret");
    }

    private Transaction charge(String amount) throws InterruptedException {
        return ProviderCalls.charge(provider, amount, "backend charge");
    }

    @Test
    public void chargeIsApprovedByTheBackend() throws Exception {
        Transaction transaction = charge("106.00");
        assertEquals(TransactionStatus.APPROVED, transaction.getStatus());
        assertNotNull(transaction.getIdentifier());
        assertNotNull(transaction.getCustomerReceipt());
    }

    @Test
    public void chargeOverTheCardsOpenToBuyIsDeclined() throws Exception {
        // 5000.00 is above the 1000.00 the backend authorizes per card, so the charge completes
        // with a decline.
        assertEquals(TransactionStatus.DECLINED, charge("5000.00").getStatus());
    }

    @Test
    public void approvedChargeIsRefunded() throws Exception {
        Transaction charge = charge("106.00");
        Transaction refunded = refund(provider, charge, "106.00", "backend refund");
        // Unlike in MOCK mode, the refund completes with the charge itself under its old
        // identifier, whose refund details list the refund transactions; with one refund made, the
        // first entry is that refund.
        assertEquals(charge.getIdentifier(), refunded.getIdentifier());
        assertEquals(RefundDetailsStatus.REFUNDED, refunded.getRefundDetails().getStatus());
        assertEquals(TransactionStatus.APPROVED, refunded.getRefundDetails().getRefundTransactions().get(0).getStatus());
    }

    @Test
    public void chargeIsLookedUpWithItsReceipts() throws Exception {
        Transaction charge = charge("106.00");
        final AtomicReference<MposError> error = new AtomicReference<>();
        Transaction transaction = lookup(provider, charge.getIdentifier(), error);
        assertNull(error.get());
        assertEquals(TransactionStatus.APPROVED, transaction.getStatus());
        // The looked-up transaction carries its customer receipt, whose identifier value equals
        // the charge's identifier.
        assertEquals(charge.getIdentifier(), transaction.getCustomerReceipt().getIdentifier().getValue());
    }

    @Test
    public void customerReceiptIsSentByEmail() throws Exception {
        Transaction charge = charge("106.00");
        final AtomicReference<String> sent = new AtomicReference<>();
        final AtomicReference<MposError> error = new AtomicReference<>();
        provider.getTransactionModule().sendCustomerReceiptForTransaction(charge.getIdentifier(), "shopper@example.com", new SendReceiptListener() {
            @Override
            public void onCompleted(String transactionIdentifier, MposError mposError) {
                // error is stored before sent, so by the time await sees sent set, the error is
                // already in place and the null check below reads the final value.
                error.set(mposError);
                sent.set(transactionIdentifier);
            }
        });
        assertEquals(charge.getIdentifier(), await(sent));
        assertNull(error.get());
        // The outbox belongs to the class-wide server and keeps mails from earlier tests, so only
        // its last entry is the mail just requested.
        List<JsonObject> outbox = server.paymentBackend().outbox();
        JsonObject mail = outbox.get(outbox.size() - 1);
        assertEquals("shopper@example.com", mail.get("to").getAsString());
        assertEquals(charge.getIdentifier(), mail.get("transactionIdentifier").getAsString());
    }

    @Test
    public void chargeWithAnotherSecretForTheMerchantFailsAuthentication() throws Exception {
        String merchant = "merchant-" + UUID.randomUUID();
        provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.TEST, merchant, "secret");
        // The first charge, made with the right secret, shows the merchant itself works, so the
        // failure below points at the secret.
        assertEquals(TransactionStatus.APPROVED, charge("106.00").getStatus());
        provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.TEST, merchant, "wrong");
        // The four-argument charge is used because the failure is read from the process details'
        // error, not from a transaction status.
        assertEquals(ErrorType.SERVER_AUTHENTICATION_FAILED, ProviderCalls.charge(provider, "106.00", "backend charge", new AtomicReference<Transaction>()).getError().getErrorType());
    }
}
