/*
 * Checks BER-TLV encoding in both directions: a template parsed into its items and written back
 * byte for byte, multi-byte lengths, a length that overruns its buffer, numeric values packed as
 * BCD, and a transaction date written and read back.
 */
package io.mpos.specs.bertlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.mpos.accessories.miura.tlv.CommandTemplateTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.emv.TagTransactionDate;
import io.mpos.specs.helper.ByteHelper;

import java.util.Calendar;

import org.junit.Test;

public class TlvParsingTest {

    @Test
    public void templateIsParsedIntoItsItemsAndSerialisedBack() {
        byte[] raw = ByteHelper.fromHexString("E10E9F02060000000012345F2A020978");
        ConstructedTlv template = (ConstructedTlv) TlvObject.deserialize(raw);

        // The outer template holds two primitive items; its length byte 0x0E is 14, the 9 bytes of
        // the amount item plus the 5 of the currency item.
        assertEquals(2, template.getItems().size());
        PrimitiveTlv amount = (PrimitiveTlv) template.getItems().get(0);
        assertArrayEquals(TagAmountAuthorized.TAG_BYTES, amount.getTagBytes());
        // The value bytes hold leading zero digits, which getValueAsString drops, leaving "1234".
        assertEquals("1234", TagAmountAuthorized.wrap(amount).getValueAsString());
        assertArrayEquals(raw, template.serialize());

        byte[] command = new CommandTemplateTlv(template.getItems().toArray(new TlvObject[0])).serialize();
        // The same items sit under the command template's own outer tag; the length stays 0x0E
        // because the items are unchanged.
        assertEquals("E00E" + "9F0206000000001234" + "5F2A020978", ByteHelper.toHexShortString(command));
    }

    @Test
    public void longValuesUseMultiByteLengths() {
        byte[] value = new byte[300];
        byte[] encoded = new PrimitiveTlv(TagAmountAuthorized.TAG_BYTES, value).serialize();
        // 300 does not fit in one length byte, so it is written as 0x82, announcing two length
        // bytes, followed by 0x012C, which is 300.
        assertEquals("9F0282012C", ByteHelper.toHexShortString(encoded).substring(0, 10));

        PrimitiveTlv parsed = (PrimitiveTlv) TlvObject.deserialize(encoded);
        assertEquals(300, parsed.getValue().length);
    }

    @Test(expected = IllegalStateException.class)
    public void lengthBeyondTheBufferFails() {
        // The length byte asks for more value bytes than the buffer holds.
        TlvObject.deserialize(ByteHelper.fromHexString("5A0512"));
    }

    @Test
    public void numericValuesArePackedAsBcd() {
        // substring(6) skips the two tag bytes and the one length byte in hex; the three digits
        // are left-padded with a zero to fill two BCD bytes.
        assertEquals("0978", ByteHelper.toHexShortString(TagTransactionCurrencyCode.create("978").serialize()).substring(6));
        // The value is padded on the left with zero bytes up to the fixed length of 3.
        assertArrayEquals(ByteHelper.fromHexString("001234"), MappedNumericTlv.encodeValueFixedLength("1234", 3));
    }

    @Test(expected = IllegalArgumentException.class)
    public void numericValueTooLongIsRejected() {
        // Three BCD bytes hold six digits, so seven digits are refused.
        MappedNumericTlv.encodeValueFixedLength("1234567", 3);
    }

    @Test
    public void transactionDateRoundTrips() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so FEBRUARY is 1 here while getMM below reports 2.
        calendar.set(2024, Calendar.FEBRUARY, 29);
        byte[] encoded = TagTransactionDate.create(calendar.getTime()).serialize();
        // After the tag and the length 3 come year, month and day as BCD pairs.
        assertEquals("9A03240229", ByteHelper.toHexShortString(encoded));

        TagTransactionDate date = TagTransactionDate.wrap((PrimitiveTlv) TlvObject.deserialize(encoded));
        assertEquals(24, date.getYY());
        assertEquals(2, date.getMM());
        assertEquals(29, date.getDD());
    }
}
