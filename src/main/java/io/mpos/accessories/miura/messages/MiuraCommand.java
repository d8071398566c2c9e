package io.mpos.accessories.miura.messages;

import java.io.ByteArrayOutputStream;

/**
 * A message to the reader: a serialized APDU framed as ISO 7816-3 block frames (NAD, PCB, LEN,
 * INF, LRC), the same layout IsoBlockFrameReader reads back. An APDU longer than one block's
 * information field is split into several blocks; every block but the last has bit 0x01 of the
 * PCB set, the chaining bit MiuraChainedMessageReader joins on.
 */
public class MiuraCommand {

    /** Node address of the frames sent; no existing code names one, so 0x01 is used throughout. */
    public static final byte NAD = 0x01;
    /** PCB bit that marks a block followed by more blocks of the same message. */
    public static final byte PCB_CHAINED = 0x01;
    /** Largest information field of one block (see IsoBlockFrame). */
    public static final int MAX_INF_LENGTH = 254;

    private final byte pcb;
    private final byte[] apdu;

    public MiuraCommand(byte pcb, byte[] apdu) {
        this.pcb = pcb;
        this.apdu = apdu;
    }

    /**
     * The frames of this message, one after the other, ready to be written to the link.
     */
    public byte[] serialize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        do {
            // Because this is a do-while, an empty APDU still gives one frame with LEN 0. A null
            // APDU throws here. Example: 600 bytes split into blocks of 254, 254 and 92.
            int length = Math.min(MAX_INF_LENGTH, apdu.length - offset);
            boolean last = offset + length >= apdu.length;
            // The first two blocks of the 600-byte example carry pcb | 0x01, and the last carries
            // pcb unchanged.
            byte blockPcb = last ? pcb : (byte) (pcb | PCB_CHAINED);
            // Four bytes frame the data: NAD, PCB and LEN in front, LRC at the end.
            byte[] frame = new byte[4 + length];
            frame[0] = NAD;
            frame[1] = blockPcb;
            // The cast is lossless because length is at most 254.
            frame[2] = (byte) length;
            System.arraycopy(apdu, offset, frame, 3, length);
            // LRC: the XOR of every byte before it
            byte lrc = 0;
            for (int i = 0; i < frame.length - 1; i++) {
                lrc ^= frame[i];
            }
            // Example: NAD 01, PCB 00, LEN 01, data 05 give an LRC of 05.
            frame[frame.length - 1] = lrc;
            out.write(frame, 0, frame.length);
            offset += length;
        } while (offset < apdu.length);
        return out.toByteArray();
    }
}
