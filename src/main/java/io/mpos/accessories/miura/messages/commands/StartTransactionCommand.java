/*
 * Builds the start-transaction command for a given card slot. The command template always opens
 * with a secure prompt item, built from the first three application control values, and a slot
 * item. It then optionally carries a numeric-value item and an amount display block. It goes out
 * as class 0xD2, instruction 0x04, with P1 from the quick-chip flag and P2 from the
 * display-message flag.
 */
package io.mpos.accessories.miura.messages.commands;

import io.mpos.accessories.miura.tlv.CommandTemplateTlv;
import io.mpos.accessories.miura.tlv.LineNumberTlv;
import io.mpos.accessories.miura.tlv.SecurePromptTlv;
import io.mpos.accessories.miura.tlv.SlotTlv;
import io.mpos.accessories.miura.tlv.TagNumericValue;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.emv.TagTransactionCurrencyExponent;
import io.mpos.specs.iso7816.ApduCommand;

public final class StartTransactionCommand extends AbstractCommand {

    private final byte slotType;
    private final byte slotIndex;
    private final boolean displayMessage;
    private final boolean isQuickChip;
    /**
     * Must hold at least three elements, because createCommand reads indexes 0 to 2. A shorter
     * array throws ArrayIndexOutOfBoundsException and a null array throws NullPointerException.
     */
    private final int[] applicationControlArray;
    private String cardholderName;
    private String transactionCurrencyCode;
    private String transactionCurrencyExponent;
    private String amountAuthorised;

    public StartTransactionCommand(byte slotType, byte slotIndex, String cardHolderName, String amountAuthorised, String transactionCurrencyCode, String transactionCurrencyExponent, boolean displayMessage, boolean isQuickChip,
                                   int[] applicationControlArray) {
        super();
        this.slotType = slotType;
        this.slotIndex = slotIndex;
        this.displayMessage = displayMessage;
        this.isQuickChip = isQuickChip;
        this.applicationControlArray = applicationControlArray;
        this.cardholderName = cardHolderName;
        this.transactionCurrencyCode = transactionCurrencyCode;
        this.transactionCurrencyExponent = transactionCurrencyExponent;
        this.amountAuthorised = amountAuthorised;
    }

    @Override
    public final ApduCommand createCommand() {
        final SecurePromptTlv securePrompt = SecurePromptTlv.create(applicationControlArray[0], applicationControlArray[1], applicationControlArray[2]);
        final SlotTlv slot = SlotTlv.create(slotType, slotIndex);
        final ConstructedTlv commandTemplate = new CommandTemplateTlv(securePrompt, slot);
        // Skipped when null; otherwise the cardholder name string is passed to TagNumericValue as
        // it stands.
        if (this.cardholderName != null) {
            commandTemplate.addItem(TagNumericValue.create(cardholderName));
        }
        // The currency code, exponent and amount items, plus a line number of 0x01, are added
        // together only when all three strings are non-null. If any one is missing, none of the
        // four is sent.
        if (this.transactionCurrencyCode != null && this.transactionCurrencyExponent != null && this.amountAuthorised != null) {
            TagTransactionCurrencyCode currencyTag = TagTransactionCurrencyCode.create(this.transactionCurrencyCode);
            TagTransactionCurrencyExponent currencyExpenentTag = TagTransactionCurrencyExponent.create(this.transactionCurrencyExponent);
            TagAmountAuthorized amountTag = TagAmountAuthorized.create(String.valueOf(amountAuthorised));
            LineNumberTlv lineNumberTag = LineNumberTlv.create((byte) 0x01);
            commandTemplate.addItem(currencyTag);
            commandTemplate.addItem(currencyExpenentTag);
            commandTemplate.addItem(amountTag);
            commandTemplate.addItem(lineNumberTag);
        }

        final byte[] data = commandTemplate.serialize();

        // P1 is 0x01 for quick chip, and P2 is 0x01 when a message should be displayed, else 0x00
        // each.
        return buildCommand((byte) 0xD2, (byte) 0x04, this.isQuickChip ? (byte) 0x01 : (byte) 0x00, !this.displayMessage ? (byte) 0x00 : (byte) 0x01, data);
    }
}
