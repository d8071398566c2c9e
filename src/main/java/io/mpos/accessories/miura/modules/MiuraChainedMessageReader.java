package io.mpos.accessories.miura.modules;

import io.mpos.shared.helper.Log;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reassembles TPDUChainDataBlocks
 */
public final class MiuraChainedMessageReader {

    private ByteArrayOutputStream buffer;

    /*
    CONSTRUCTOR
     */
    public MiuraChainedMessageReader() {
        super();
        this.buffer = new ByteArrayOutputStream();
    }

    /*
    PRIVATE
     */
    private void queueData(byte[] data) {
        // A write failure is only logged. The chain then carries on without this block's data.
        try {
            buffer.write(data);
        } catch (IOException e) {
            Log.e("MiuraChainedMessageReader", "queueing iso data failed", e);
        }
    }

    private boolean hasQueuedData() {
        return buffer.size() > 0;
    }

    /*
    PUBLIC
     */
    public final IsoBlockFrame reassembleFrame(IsoBlockFrame message) {
        IsoBlockFrame result = null;

        // Bit 0 of the PCB marks a block as chained. Any block with this bit set is only buffered
        // and null is returned, so the caller must keep feeding blocks until one arrives without
        // the bit.
        if ((message.getPcb() & 0x01) == 0x01 && !hasQueuedData()) { // chaining, but we don't have anything queued yet => queue and wait for other block
            queueData(message.getInf());
        } else if ((message.getPcb() & 0x01) == 0x01 && hasQueuedData()) { // chaining, but other messages in queue => queue
            queueData(message.getInf());
        } else if (hasQueuedData()) { // not chaining, but is part of another chaining block here => all done
            queueData(message.getInf());

            byte[] allData = buffer.toByteArray();
            buffer.reset();

            // The merged frame reuses the NAD and PCB of the final block. Its chaining bit is
            // therefore always clear.
            result = IsoBlockFrame.createUnsafeIsoBlockFrame(message.getNad(), message.getPcb(), allData);
        } else { // not chaining and we have nothing queued => just continue with this message
            result = message;
        }

        return result;
    }
}
