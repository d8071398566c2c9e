/*
 * Reassembles block frames from byte chunks that may split or join frames at any point. process
 * appends each chunk to the frame under construction, whose total size is known once its three
 * prologue bytes are in. Finished frames are deserialized and queued, and callers drain them with
 * hasCompleteFrame and getNextFrame. The partial frame, its fill offset and any short leftover
 * prologue persist between calls, so one reader must be fed one byte stream in order.
 */
package io.mpos.specs.helper;

import io.mpos.specs.iso7816.IsoBlockFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class IsoBlockFrameReader {

    private static final String TAG = IsoBlockFrameReader.class.getSimpleName();

    private Queue<IsoBlockFrame> completeFrames = new LinkedList<>();

    private byte[] preBuffer;
    private int offset = 0;
    private byte[] currentResponse = null;


    public void process(byte[] buffer) {
        process(ByteBuffer.wrap(buffer));
    }

    private void process(ByteBuffer buffer) {

        // Bytes held back from the last call are placed in front of the new chunk, so a prologue
        // split across calls is read whole.
        if (preBuffer != null) {
            byte[] actual = buffer.array();
            buffer = ByteBuffer.wrap(new byte[actual.length + preBuffer.length]);
            buffer.put(preBuffer);
            buffer.put(actual);
            ((Buffer) buffer).flip();

            preBuffer = null;
        }

        int bufferLength = buffer.remaining();

        // Fewer than three bytes cannot yield the length byte, so they are stashed in preBuffer
        // and nothing else happens until more data arrives.
        if (currentResponse == null && bufferLength < 3) {
            int available = buffer.remaining();

            // not enough bytes for a prologue yet, keep them for the next call
            preBuffer = new byte[available];
            buffer.get(preBuffer);
        } else {
            if (currentResponse == null) {
                byte[] prologue = new byte[3];
                buffer.get(prologue);

                int lengthSize = ByteHelper.signedByteToUnsigned(prologue[2]);
                // Size is three prologue bytes plus the payload plus one check byte: a length byte
                // of 0x05 gives a 9-byte frame.
                currentResponse = new byte[4 + lengthSize];//1 byte NAD + 1 byte PCB + 1 Byte LEN + LEN bytes Payload + 1 byte LRC
                System.arraycopy(prologue, 0, currentResponse, 0, prologue.length);

                offset = prologue.length;
            }

            int available = buffer.remaining();
            int left = currentResponse.length - offset;

            // Taking only what the frame still needs leaves the rest of the chunk for the next
            // frame.
            int amount = Math.min(available, left);
            byte[] appendix = new byte[amount];
            buffer.get(appendix);

            System.arraycopy(appendix, 0, currentResponse, offset, appendix.length);
            offset += appendix.length;

            if (offset == currentResponse.length) {
                completeFrames.add(IsoBlockFrame.deserialize(currentResponse));

                offset = 0;
                currentResponse = null;
            }

            if (buffer.hasRemaining()) {
                // Each call finishes at most one frame, so leftover bytes recurse and either start
                // another frame or are stashed as a short prologue.
                process(buffer);
            }
        }
    }

    public IsoBlockFrame getNextFrame() {
        return completeFrames.poll();
    }

    public boolean hasCompleteFrame() {
        return !completeFrames.isEmpty();
    }
}
