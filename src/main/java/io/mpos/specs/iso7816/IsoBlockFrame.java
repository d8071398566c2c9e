package io.mpos.specs.iso7816;

/**
 * An ISO 7816-3 T=1 block: NAD, PCB, LEN, the information field (LEN bytes) and the LRC.
 */
public class IsoBlockFrame {

    private final byte nad;
    private final byte pcb;
    private final byte[] inf;

    private IsoBlockFrame(byte nad, byte pcb, byte[] inf) {
        this.nad = nad;
        this.pcb = pcb;
        this.inf = inf;
    }

    /**
     * Reads a whole block; the LRC is not checked.
     *
     * @throws IllegalArgumentException if the data is not 4 + LEN bytes long
     */
    public static IsoBlockFrame deserialize(byte[] data) {
        // LEN is read unsigned. The frame is NAD, PCB, LEN, then INF and one LRC byte, so LEN 5
        // needs exactly 9 bytes.
        if (data == null || data.length < 4 || data.length != 4 + (data[2] & 0xFF)) {
            throw new IllegalArgumentException("not an ISO block frame");
        }
        byte[] inf = new byte[data[2] & 0xFF];
        // INF starts at offset 3, after the prologue; the trailing LRC byte is dropped.
        System.arraycopy(data, 3, inf, 0, inf.length);
        return new IsoBlockFrame(data[0], data[1], inf);
    }

    /**
     * Builds a block without the 254-byte limit of LEN, for information fields that chained blocks
     * were joined into.
     */
    public static IsoBlockFrame createUnsafeIsoBlockFrame(byte nad, byte pcb, byte[] inf) {
        // No length check is made, and the given array is stored and later returned by getInf as
        // it is.
        return new IsoBlockFrame(nad, pcb, inf);
    }

    public byte getNad() {
        return nad;
    }

    public byte getPcb() {
        return pcb;
    }

    public byte[] getInf() {
        return inf;
    }
}
