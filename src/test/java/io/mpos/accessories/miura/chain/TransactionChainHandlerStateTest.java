/*
 * Feeds hand-built reader replies straight into the transaction handlers and checks what they send
 * and what they report. setUp wires a MiuraPaymentAccessory to a MiuraTestLink that records
 * outgoing messages. It also gives the handlers an adapter around a recording proxy, so each
 * listener call becomes a string in calls. One test checks that a failure is reported only after
 * the reader confirms the abort the handler asks for. The other checks that the contactless
 * handler reports a switch to chip only once it holds both the failure and the card status, in
 * either order.
 */
package io.mpos.accessories.miura.chain;

import static io.mpos.accessories.miura.MiuraTestLink.frame;
import static io.mpos.accessories.miura.MiuraTestLink.hex;
import static io.mpos.accessories.miura.MiuraTestLink.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.MiuraTestLink;
import io.mpos.accessories.miura.callbacks.CardProcessingStartTransactionAdapter;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.helper.IsoBlockFrameReader;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class TransactionChainHandlerStateTest {

    // card status pushed by the reader: chip inserted (byte 0 bit 0x01), nothing swiped
    private static final String CHIP_INSERTED = "E1 04 48 02 01 00 90 00";

    private MiuraTestLink link;
    private MiuraPaymentAccessory accessory;
    private DefaultTransaction transaction;
    /**
     * Listener calls as recorded by the proxy, without the accessory and transaction arguments,
     * for example "cancel USER_CANCELED".
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Rebuilt in setUp for each test, like the other fields; the handlers report through it.
     */
    private CardProcessingStartTransactionAdapter adapter;

    @Before
    public void setUp() {
        link = new MiuraTestLink();
        accessory = new MiuraPaymentAccessory(link);
        transaction = new DefaultTransaction(new BigDecimal("10.00"), Currency.EUR, TransactionType.CHARGE);
        adapter = new CardProcessingStartTransactionAdapter(recorder(CardProcessingStartTransactionListener.class, calls), accessory);
    }

    /**
     * Wraps the hex data in a frame with the given PCB, reads it back with IsoBlockFrameReader and
     * parses that frame into a MiuraResponse; PCB 0x40 marks it as unsolicited.
     */
    private static MiuraResponse reply(int pcb, String hex) {
        IsoBlockFrameReader reader = new IsoBlockFrameReader();
        reader.process(frame(pcb, hex));
        return MiuraResponse.parseMagic(reader.getNextFrame());
    }

    @Test
    public void failedTransactionIsAbortedAndReportedOnceTheAbortIsConfirmed() {
        TransactionChainHandler handler = new TransactionChainHandler(accessory, transaction, adapter);

        handler.handleResponse(reply(0x00, "9F 41")); // the customer cancelled on the reader
        assertEquals("the handler first asks the reader to abort", "DED00000", hex(link.lastApdu()));
        // Nothing is reported yet: the failure waits for the reader's answer to the abort.
        assertTrue(calls.isEmpty());

        handler.handleResponse(reply(0x00, "90 00")); // abort confirmed
        // The confirmation releases exactly one call, the cancel with its reason.
        assertEquals(Arrays.asList("cancel USER_CANCELED"), calls);
    }

    @Test
    public void otherInterfaceIsReportedWhicheverOfItsTwoMessagesComesFirst() {
        // Two separate handlers are used so that each order starts from a fresh state.
        NfcTransactionHandler failureFirst = new NfcTransactionHandler(accessory, transaction, adapter);
        failureFirst.handleResponse(reply(0x00, "9F 43")); // contactless ended: chip used instead
        assertTrue(calls.isEmpty());
        // PCB 0x40 makes this the unsolicited card-status push; once it holds both messages, the
        // handler makes one alternative-card call naming the chip interface.
        failureFirst.handleResponse(reply(0x40, CHIP_INSERTED));
        assertEquals(Arrays.asList("alternativeCard ICC null"), calls);

        calls.clear();
        NfcTransactionHandler statusFirst = new NfcTransactionHandler(accessory, transaction, adapter);
        statusFirst.handleResponse(reply(0x40, CHIP_INSERTED));
        assertTrue(calls.isEmpty());
        statusFirst.handleResponse(reply(0x00, "9F 43"));
        assertEquals(Arrays.asList("alternativeCard ICC null"), calls);
    }
}
