/*
 * Builds a set-transaction-data command. Amount, application label, cardholder name data, currency
 * code and exponent are each wrapped in their tag and packed in that order into one command
 * template. It is sent as class 0xDE, instruction 0xD6, P1 0x01 and P2 from the flag. Unlike
 * AuthorizationCommand, every item is always added, with no optional parts.
 */
package io.mpos.accessories.miura.messages.commands;

import io.mpos.accessories.miura.tlv.CardholderNameTags;
import io.mpos.accessories.miura.tlv.CommandTemplateTlv;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.emv.TagApplicationLabel;
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.emv.TagTransactionCurrencyExponent;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.specs.iso7816.ApduCommand;

public final class SetTransactionDataCommand extends AbstractCommand {

    private String amount;
    private String currencyCode;
    private String currencyExponent;
    private String label;
    private boolean flag;
    /**
     * Raw bytes handed to CardholderNameTags, not the serialized body, which is the local variable
     * of the same name in createCommand.
     */
    private byte[] data;

    public SetTransactionDataCommand(String amount, String currencyCode, String currencyExponent, boolean flag, String label, byte[] data) {
        super();
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.currencyExponent = currencyExponent;
        this.flag = flag;
        this.label = label;
        this.data = data;
    }

    @Override
    protected final ApduCommand createCommand() {
        final ConstructedTlv commandTemplate = new CommandTemplateTlv();
        final TagAmountAuthorized amountTag = TagAmountAuthorized.create(amount);
        final TagApplicationLabel labelTag = TagApplicationLabel.create(EnDecodeHelper.toAscii(this.label));
        final CardholderNameTags cardholderNameTag = CardholderNameTags.create(this.data);
        final TagTransactionCurrencyCode currencyCode = TagTransactionCurrencyCode.create(this.currencyCode);
        final TagTransactionCurrencyExponent currencyExponent = TagTransactionCurrencyExponent.create(this.currencyExponent);

        // The order of these addItem calls is the order of items in the serialized template.
        commandTemplate.addItem(amountTag);
        commandTemplate.addItem(labelTag);
        commandTemplate.addItem(cardholderNameTag);
        commandTemplate.addItem(currencyCode);
        commandTemplate.addItem(currencyExponent);

        final byte[] data = commandTemplate.serialize();

        return buildCommand((byte) 0xDE, (byte) 0xD6, (byte) 0x01, (byte) (this.flag ? 0x01 : 0x00), data);
    }
}
