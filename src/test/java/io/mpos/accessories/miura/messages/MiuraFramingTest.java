/*
 * Checks the reader framing in both directions. A command serialises into one block with NAD, PCB,
 * length and a closing LRC. An APDU longer than one block's 254 data bytes is chained and joined
 * again. Reply frames are parsed into typed responses, which reject unsolicited pushes. Frames are
 * always read back with IsoBlockFrameReader, so each test covers writer and reader together.
 */
package io.mpos.accessories.miura.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import io.mpos.accessories.miura.messages.commands.StringDataCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseBatteryStatus;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;
import io.mpos.accessories.miura.modules.MiuraChainedMessageReader;
import io.mpos.accessories.miura.tlv.ResponseTemplateTlv;
import io.mpos.accessories.miura.tlv.TagBatteryCharge;
import io.mpos.accessories.miura.tlv.TagBatteryStatus;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.helper.IsoBlockFrameReader;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class MiuraFramingTest {

    @Test
    public void commandIsOneFrameWithLengthAndLrc() {
        byte[] bytes = new StringDataCommand("00000042").toMessage().serialize();

        assertEquals(MiuraCommand.NAD, bytes[0]);
        assertEquals(0x00, bytes[1]);
        // Four bytes are framing (NAD, PCB, length and LRC), so the length byte counts only the
        // payload; & 0xFF reads it unsigned.
        assertEquals(bytes.length - 4, bytes[2] & 0xFF);
        byte lrc = 0;
        for (byte b : bytes) {
            // XOR-ing every byte, the LRC included, gives 0 exactly when the LRC is the XOR of all
            // the bytes before it.
            lrc ^= b;
        }
        assertEquals("the LRC makes the XOR over the whole frame 0", 0, lrc);

        // the reader's own frame reader gets the APDU back, class 0xDE / instruction 0xD2 first
        IsoBlockFrameReader reader = new IsoBlockFrameReader();
        reader.process(bytes);
        byte[] apdu = reader.getNextFrame().getInf();
        assertEquals((byte) 0xDE, apdu[0]);
        assertEquals((byte) 0xD2, apdu[1]);
        // The fifth APDU byte holds the count of data bytes after the five-byte header, which is
        // everything that follows it.
        assertEquals(apdu.length - 5, apdu[4] & 0xFF);
    }

    @Test
    public void longMessageIsChainedAndJoinedAgain() {
        byte[] apdu = new byte[300];
        for (int i = 0; i < apdu.length; i++) {
            // Filling with the index, which wraps past 255, gives a pattern in which a lost or
            // moved byte makes the final compare fail.
            apdu[i] = (byte) i;
        }
        byte[] bytes = new MiuraCommand((byte) 0x00, apdu).serialize();
        // The 300 bytes are split into blocks of 254 and 46, each with 4 framing bytes, so 2 * 4 +
        // 300 = 308 bytes in all.
        assertEquals(2 * 4 + 300, bytes.length);
        assertEquals("first block carries the chaining bit", 0x01, bytes[1]);
        assertEquals(254, bytes[2] & 0xFF);
        // The first block spans indices 0 to 257 (3 header bytes, 254 data bytes, 1 LRC), so the
        // second block's NAD is at 258 and its PCB at 259, which is 4 + 254 + 1.
        assertEquals("last block does not", 0x00, bytes[4 + 254 + 1]);

        // delivered one byte at a time, as a slow link would
        IsoBlockFrameReader reader = new IsoBlockFrameReader();
        for (byte b : bytes) {
            reader.process(new byte[]{b});
        }
        MiuraChainedMessageReader chain = new MiuraChainedMessageReader();
        // The chained first block yields null while the reassembler waits; the last block returns
        // the joined frame.
        assertNull(chain.reassembleFrame(reader.getNextFrame()));
        IsoBlockFrame joined = chain.reassembleFrame(reader.getNextFrame());
        assertArrayEquals(apdu, joined.getInf());
        // No byte is left over as the start of another frame.
        assertFalse(reader.hasCompleteFrame());
    }

    @Test
    public void replyFrameIsParsedAndCheckedForUnsolicited() throws Exception {
        ConstructedTlv template = new ConstructedTlv(ResponseTemplateTlv.tag);
        template.addItem(new PrimitiveTlv(TagBatteryStatus.tag, new byte[]{0x01}));
        template.addItem(new PrimitiveTlv(TagBatteryCharge.tag, new byte[]{0x37}));
        ByteArrayOutputStream inf = new ByteArrayOutputStream();
        inf.write(template.serialize());
        // The response template is followed in the frame's data by the status word 0x9000.
        inf.write(new byte[]{(byte) 0x90, 0x00});

        // a reply and, in the same chunk, the same data marked unsolicited (PCB bit 0x40)
        byte[] solicited = new MiuraCommand((byte) 0x00, inf.toByteArray()).serialize();
        byte[] unsolicited = new MiuraCommand((byte) 0x40, inf.toByteArray()).serialize();
        byte[] chunk = Arrays.copyOf(solicited, solicited.length + unsolicited.length);
        System.arraycopy(unsolicited, 0, chunk, solicited.length, unsolicited.length);
        IsoBlockFrameReader reader = new IsoBlockFrameReader();
        // Both frames arrive in one chunk, and the reader hands them out one per getNextFrame
        // call.
        reader.process(chunk);

        MiuraResponseBatteryStatus status = MiuraResponseBatteryStatus.wrap(MiuraResponse.parseMagic(reader.getNextFrame()));
        assertEquals(1, status.getBatteryStatus());
        assertEquals(0x37, status.getBatteryLevel());

        MiuraResponse pushed = MiuraResponse.parseMagic(reader.getNextFrame());
        try {
            // The same content sent with PCB 0x40 must be refused by wrap, which throws
            // MiuraResponseException.
            MiuraResponseBatteryStatus.wrap(pushed);
            fail("an unsolicited message is no reply to the status request");
        } catch (MiuraResponseException expected) {
        }
    }
}
