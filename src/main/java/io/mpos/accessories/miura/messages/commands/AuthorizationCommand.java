/*
 * Builds the authorization APDU for the Miura reader. The constructor checks and stores amount,
 * currency, date, refund and mode settings. createCommand packs them as TLV items into one command
 * template, serializes it and sends it as class 0xDE with P1 and P2 both 0x00. The mode decides
 * both the instruction byte and whether a PIN entry item is included, so online and offline
 * requests differ in header and body.
 */
package io.mpos.accessories.miura.messages.commands;

import io.mpos.accessories.miura.tlv.CommandTemplateTlv;
import io.mpos.accessories.miura.tlv.PinEntryTlv;
import io.mpos.accessories.miura.tlv.TextTlv;
import io.mpos.accessories.miura.tlv.TrmStateTlv;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.emv.TagTransactionCurrencyExponent;
import io.mpos.specs.emv.TagTransactionDate;
import io.mpos.specs.emv.TagTransactionTime;
import io.mpos.specs.emv.TagTransactionType;
import io.mpos.specs.iso7816.ApduCommand;

import java.util.Date;

public final class AuthorizationCommand extends AbstractCommand {

    /**
     * Compared only with TransactionMode constants; any other value gets the 0xD1 instruction like
     * offline, but adds no PIN entry item.
     */
    private int type = TransactionMode.MODE_OFFLINE;
    private boolean refund = false;
    private boolean includeExtra = false;
    private boolean pinEntered = false;
    private boolean hasCurrency = false;
    private Date transactionDate = new Date();
    private String extraData;
    private String amount;
    private String currencyCode;
    private String currencyExponent;

    /**
     * @param type             online or offline, see {@link TransactionMode}
     */
    public AuthorizationCommand(String amount, boolean refund, String currencyCode, String currencyExponent, Date transactionDate, boolean pinEntered,
                                boolean includeExtra, String extraData, int type) {

        if (amount == null) {
            throw new IllegalArgumentException("The amount must not be 'null'");
        }
        // Currency code and exponent travel as a pair; supplying only one is rejected here, so
        // createCommand never adds half a currency.
        if (currencyCode != null && currencyExponent == null) {
            throw new IllegalArgumentException("currencyCode and currencyExponent must be either both '!= null' or both 'null'");
        }
        if (currencyCode == null && currencyExponent != null) {
            throw new IllegalArgumentException("currencyCode and currencyExponent must be either both '!= null' or both 'null'");
        }
        this.amount = amount;
        this.refund = refund;
        this.includeExtra = includeExtra;
        this.pinEntered = pinEntered;
        // Both are non-null here given the checks above; hasCurrency records that so createCommand
        // can test one flag.
        if (currencyCode != null && currencyExponent != null) {
            this.hasCurrency = true;
            this.currencyCode = currencyCode;
            this.currencyExponent = currencyExponent;
        }
        this.transactionDate = transactionDate;
        this.type = type;
        this.extraData = extraData;

    }

    @Override
    public final ApduCommand createCommand() {
        final ConstructedTlv commandTemplate = new CommandTemplateTlv();
        final TagAmountAuthorized amountTag = TagAmountAuthorized.create(this.amount);
        final TagTransactionDate dateTag = TagTransactionDate.create(transactionDate);
        final TagTransactionTime timeTag = TagTransactionTime.create(transactionDate);
        // Refunds use transaction type "20", everything else "00".
        final TagTransactionType transactionTypeTag = TagTransactionType.create(refund ? "20" : "00");

        // Items are serialized in the order added: amount, date, time, optional PIN entry, type,
        // optional TRM state, optional currency pair, optional text.
        commandTemplate.addItem(amountTag);
        commandTemplate.addItem(dateTag);
        commandTemplate.addItem(timeTag);
        // Only offline requests carry a PIN entry item, either the entered or the skipped variant.
        if (this.type == TransactionMode.MODE_OFFLINE) {
            commandTemplate.addItem(this.pinEntered ? PinEntryTlv.create() : PinEntryTlv.createSkipped());
        }
        commandTemplate.addItem(transactionTypeTag);
        if (this.includeExtra) {
            final TrmStateTlv trmState = TrmStateTlv.create();
            commandTemplate.addItem(trmState);
        }

        if (this.hasCurrency) {
            final TagTransactionCurrencyCode currencyCode = TagTransactionCurrencyCode.create(this.currencyCode);
            final TagTransactionCurrencyExponent currencyExponent = TagTransactionCurrencyExponent.create(this.currencyExponent);
            commandTemplate.addItem(currencyCode);
            commandTemplate.addItem(currencyExponent);
        }
        // 0xD1 is the default instruction; only MODE_ONLINE switches it to 0xC1.
        byte instruction = (byte) 0xD1;
        if (this.type == TransactionMode.MODE_ONLINE) {
            instruction = (byte) 0xC1;
        }
        // Text is added whenever extraData is non-null, independent of includeExtra, which
        // controls only the TRM state item.
        if (extraData != null) {
            final TextTlv text = TextTlv.create(extraData);
            commandTemplate.addItem(text);
        }
        final byte[] data = commandTemplate.serialize();

        return buildCommand((byte) 0xDE, instruction, (byte) 0x00, (byte) 0x00, data);
    }
}
