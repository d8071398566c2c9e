/*
 * Checks ByteHelper's hex conversion both ways, big-endian packing and reading of integers, and
 * searches from a start offset, each against fixed bytes.
 */
package io.mpos.specs.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteHelperTest {

    @Test
    public void hexStringsConvertBothWays() {
        byte[] bytes = ByteHelper.fromHexString("9f02 0A");
        assertArrayEquals(new byte[]{(byte) 0x9F, 0x02, 0x0A}, bytes);
        assertEquals("9F020A", ByteHelper.toHexShortString(bytes));
    }

    @Test(expected = IllegalArgumentException.class)
    public void oddHexStringIsRejected() {
        ByteHelper.fromHexString("9F0");
    }

    @Test
    public void tagNumbersLoseLeadingZeroBytes() {
        assertArrayEquals(new byte[]{(byte) 0x8A}, ByteHelper.intToStrippedByteArray(0x008A));
        // 14656014 is 0xDFA20E, so of its four bytes only the leading zero is dropped; zero itself
        // still gives one byte.
        assertArrayEquals(new byte[]{(byte) 0xDF, (byte) 0xA2, 0x0E}, ByteHelper.intToStrippedByteArray(14656014));
        assertArrayEquals(new byte[]{0}, ByteHelper.intToStrippedByteArray(0));
    }

    @Test
    public void bytesReadAsUnsignedBigEndianNumbers() {
        // 0xFF counts as 255, not -1, so 01 00 FF reads as 65791.
        assertEquals(0x0100FF, ByteHelper.to32BitInteger(new byte[]{1, 0, (byte) 0xFF}));
        assertEquals(200, ByteHelper.signedByteToUnsigned((byte) 200));
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03}, ByteHelper.intTo24BitArray(0x7F010203));
    }

    @Test
    public void findStartsAtTheGivenOffset() {
        byte[] data = ByteHelper.fromHexString("22415322415322");
        // From index 1 the match at 0 is skipped and the next 22 41, at 3, is found; from 4 the
        // single byte 0x22 is found at 6.
        assertEquals(3, ByteHelper.find(data, new byte[]{0x22, 0x41}, 1));
        assertEquals(6, ByteHelper.find(data, (byte) 0x22, 4));
        assertEquals(-1, ByteHelper.find(data, new byte[]{0x53, 0x53}, 0));
    }
}
