package io.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.LookupTransactionListener;
import io.mpos.transactionprovider.SendReceiptListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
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
    private TransactionProvider provider;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = new StandInServer(0, "app-key");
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
        provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.TEST, "merchant-" + UUID.randomUUID(), "secret");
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

    /** Runs a charge with the mock reader until it completes; its transaction goes to completed. */
    private TransactionProcessDetails charge(String amount, final AtomicReference<Transaction> completed) throws InterruptedException {
        TransactionParameters parameters = new TransactionParameters.Builder()
                .charge(new BigDecimal(amount), Currency.EUR).subject("backend charge").customIdentifier("test").build();
        final AtomicReference<TransactionProcessDetails> details = new AtomicReference<>();
        provider.startTransaction(parameters, new AccessoryParameters.Builder(AccessoryFamily.MOCK).mocked().build(), new TransactionProcessWithRegistrationListener() {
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
                completed.set(transaction);
                details.set(processDetails);
            }
        });
        return await(details);
    }

    private Transaction charge(String amount) throws InterruptedException {
        AtomicReference<Transaction> completed = new AtomicReference<>();
        charge(amount, completed);
        return completed.get();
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
        assertEquals(TransactionStatus.DECLINED, charge("5000.00").getStatus());
    }

    @Test
    public void approvedChargeIsRefunded() throws Exception {
        Transaction charge = charge("106.00");
        TransactionParameters refund = new TransactionParameters.Builder().refund(charge.getIdentifier())
                .amountAndCurrency(new BigDecimal("106.00"), Currency.EUR).subject("backend refund").build();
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
        assertEquals(charge.getIdentifier(), refunded.getIdentifier());
        assertEquals(RefundDetailsStatus.REFUNDED, refunded.getRefundDetails().getStatus());
        assertEquals(TransactionStatus.APPROVED, refunded.getRefundDetails().getRefundTransactions().get(0).getStatus());
    }

    @Test
    public void chargeIsLookedUpWithItsReceipts() throws Exception {
        Transaction charge = charge("106.00");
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
        assertEquals(TransactionStatus.APPROVED, transaction.getStatus());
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
                error.set(mposError);
                sent.set(transactionIdentifier);
            }
        });
        assertEquals(charge.getIdentifier(), await(sent));
        assertNull(error.get());
        List<JsonObject> outbox = server.paymentBackend().outbox();
        JsonObject mail = outbox.get(outbox.size() - 1);
        assertEquals("shopper@example.com", mail.get("to").getAsString());
        assertEquals(charge.getIdentifier(), mail.get("transactionIdentifier").getAsString());
    }

    @Test
    public void chargeWithAnotherSecretForTheMerchantFailsAuthentication() throws Exception {
        String merchant = "merchant-" + UUID.randomUUID();
        provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.TEST, merchant, "secret");
        assertEquals(TransactionStatus.APPROVED, charge("106.00").getStatus());
        provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.TEST, merchant, "wrong");
        assertEquals(ErrorType.SERVER_AUTHENTICATION_FAILED, charge("106.00", new AtomicReference<Transaction>()).getError().getErrorType());
    }
}
