package io.mpos.specs.iso7816;

import java.nio.ByteBuffer;

/**
 * A response APDU: an optional data field followed by the status bytes SW1 and SW2, which are
 * always the last two bytes.
 */
public class ApduResponse {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // C O N S T A N T S   P U B L I C
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int CODE_NORMAL_PROCESSING = 0x10;
    public static final int CODE_WARNING_PROCESSING = 0x20;
    public static final int CODE_EXECUTION_ERROR = 0x30;
    public static final int CODE_CHECKING_ERROR = 0x40;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // V A R I A B L E   P R I V A T E
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private final byte sw1;
    private final byte sw2;
    private byte[] data = null;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // C O N S T R U C T O R E S
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public ApduResponse(byte sw1, byte sw2) { // case 1: no data field
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public ApduResponse(byte sw1, byte sw2, byte[] data) { // case 2: data field
        this.sw1 = sw1;
        this.sw2 = sw2;
        this.data = data;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // S T A T I C   M E T H O D S   P U B L I C
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static ApduResponse deserialize(byte[] buffer) {
        int bufferSize = buffer.length;

        // Exactly two bytes are allowed and give an empty data array, so hasData() is still true.
        if(bufferSize < 2) { // sw1 (1 byte) + sw2 (1 byte) = 2 bytes; note: data is optional
            throw new IllegalArgumentException("The given byte array is too short (length <= 2)");
        } else {
            byte[] data = new byte[bufferSize-2];
            // The data is a copy, so changes to the input buffer later do not affect the response.
            System.arraycopy(buffer, 0, data, 0, bufferSize-2);

            byte sw1 = buffer[bufferSize-2];
            byte sw2 = buffer[bufferSize-1];

            return new ApduResponse(sw1, sw2, data);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // G E T T E R S   &   S E T T E R S
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public byte[] getData() {
        return this.data;
    }

    /**
     * Maps SW1/SW2 onto four broad categories. 61xx counts as normal processing. Several
     * checking-error bytes count only with SW2 0x00, and any other status falls back to execution
     * error.
     */
    public int getSWCode() {
        int swcode;

        // The & 0xFF turns the signed bytes into 0 to 255 so they can be compared with hex
        // literals such as 0x90.
        if((sw1 & 0xFF) == 0x90 && (sw2 & 0xFF) == 0x0) {
            swcode = CODE_NORMAL_PROCESSING;
        } else if((sw1 & 0xFF) == 0x61) {
            swcode = CODE_NORMAL_PROCESSING;
        } else if((sw1 & 0xFF) == 0x62 || (sw1 & 0xFF) == 0x63) {
            swcode = CODE_WARNING_PROCESSING;
        } else if((sw1 & 0xFF) == 0x64 || (sw1 & 0xFF) == 0x65 || (sw1 & 0xFF) == 0x66) {
            swcode = CODE_EXECUTION_ERROR;
        } else if((sw1 & 0xFF) == 0x67 && (sw2 & 0xFF) == 0x0) {
            swcode = CODE_CHECKING_ERROR;
        } else if((sw1 & 0xFF) == 0x68 || (sw1 & 0xFF) == 0x69 || (sw1 & 0xFF) == 0x6A) {
            swcode = CODE_CHECKING_ERROR;
        } else if((sw1 & 0xFF) == 0x6B && (sw2 & 0xFF) == 0x0) {
            swcode = CODE_CHECKING_ERROR;
        } else if((sw1 & 0xFF) == 0x6C) {
            swcode = CODE_CHECKING_ERROR;
        } else if((sw1 & 0xFF) == 0x6D && (sw2 & 0xFF) == 0x0) {
            swcode = CODE_CHECKING_ERROR;
        } else if((sw1 & 0xFF) == 0x6E && (sw2 & 0xFF) == 0x0) {
            swcode = CODE_CHECKING_ERROR;
        } else if((sw1 & 0xFF) == 0x6F && (sw2 & 0xFF) == 0x0) {
            swcode = CODE_CHECKING_ERROR;
        } else {
            swcode = CODE_EXECUTION_ERROR;
        }

        return swcode;
    }

    public byte getSw1() {
        return this.sw1;
    }

    public byte getSw2() {
        return this.sw2;
    }

    public boolean hasData() {
        return this.data != null;
    }

    /**
     * Writes data first, then SW1 and SW2, the same order that deserialize reads.
     */
    public byte[] serialize() {
        ByteBuffer buffer;

        if(hasData()) {
            buffer = ByteBuffer.allocate(this.data.length + 2);
            buffer.put(this.data);
        } else {
            buffer = ByteBuffer.allocate(2);
        }
        buffer.put(this.sw1);
        buffer.put(this.sw2);

        return buffer.array();
    }
}
