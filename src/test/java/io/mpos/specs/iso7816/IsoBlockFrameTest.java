/*
 * Feeds IsoBlockFrameReader two chunks that split a frame, joins the chained pair it yields with
 * MiuraChainedMessageReader, and checks that deserialize rejects a frame whose length byte does
 * not fit its size.
 */
package io.mpos.specs.iso7816;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import io.mpos.accessories.miura.modules.MiuraChainedMessageReader;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.IsoBlockFrameReader;

import org.junit.Test;

public class IsoBlockFrameTest {

    @Test
    public void framesSplitAcrossChunksAreReadAndChainsJoined() {
        IsoBlockFrameReader reader = new IsoBlockFrameReader();
        // a chained block (PCB bit 0 set) and its last block, cut in the middle of the first
        reader.process(ByteHelper.fromHexString("01 41 02"));
        // Each frame is NAD, PCB, LEN, LEN data bytes and one trailing byte: 01 41 02 AABB 00,
        // then 01 40 02 9000 00.
        reader.process(ByteHelper.fromHexString("AA BB 00 01 40 02 90 00 00"));

        MiuraChainedMessageReader chain = new MiuraChainedMessageReader();
        IsoBlockFrame first = reader.getNextFrame();
        assertArrayEquals(ByteHelper.fromHexString("AABB"), first.getInf());
        assertNull(chain.reassembleFrame(first));

        IsoBlockFrame joined = chain.reassembleFrame(reader.getNextFrame());
        assertFalse(reader.hasCompleteFrame());
        assertEquals(0x40, joined.getPcb());
        assertArrayEquals(ByteHelper.fromHexString("AABB9000"), joined.getInf());
    }

    @Test(expected = IllegalArgumentException.class)
    public void lengthMustMatchTheLenByte() {
        // LEN 03 would need seven bytes (three header, three data, one trailing), but only six are
        // given.
        IsoBlockFrame.deserialize(ByteHelper.fromHexString("01 40 03 90 00 00"));
    }
}
